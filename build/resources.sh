#!/usr/bin/env bash
# Resource and class pipeline for Maven (run in generate-sources; no Android SDK needed):
# unpacks the AARs' classes.jar and libs/*.jar into target/classes (test AARs: target/test-classes),
# builds target/resources.apk and the R sources with Debian's aapt1 (app res first, AARs' res as
# overlays) and writes Robolectric's com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target W=$PWD/target/aapt GEN=$PWD/target/generated-sources/r
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$W" "$GEN"; mkdir -p "$W/test" "$GEN" "$T/classes" "$T/test-classes/com/android/tools"
unjars() { for j in "$1"/classes.jar "$1"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$2"; done; return 0; }
for a in "$T"/test-aars/*.aar; do d=$W/test/$(basename "$a" .aar); unzip -qo "$a" -d "$d"; unjars "$d" "$T/test-classes"; done
S=() P=()
for a in "$T"/aars/*.aar; do
  d=$W/$(basename "$a" .aar); unzip -qo "$a" -d "$d"; unjars "$d" "$T/classes"
  [ -d "$d/res" ] && S+=(-S "$d/res")
  [ -s "$d/R.txt" ] && P+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
# aapt1 fixes on these copies: aapt2's <id name="x"/>, and android:lStar (API 31) as a local attr android_lStar
find "$W" -path '*/res/*' -name '*.xml' -print0 | xargs -0 sed -i -E \
  -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' \
  -e 's# android:lStar="[^"]*"##g' -e '\#<item name="android:lStar">#d'
# aapt1 (API 29) lacks API-31 manifest attributes: the APK's manifest goes without them (test_config names the original)
sed -E 's# android:dataExtractionRules="[^"]*"##' src/main/AndroidManifest.xml > "$W/AndroidManifest.xml"
A=(); [ -d src/main/assets ] && A=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M "$W/AndroidManifest.xml" -I "$FW" -S src/main/res "${S[@]}" \
  "${A[@]}" --extra-packages "$(IFS=:; echo "${P[*]}")" -J "$GEN" -F "$T/resources.apk"
# the committed R classes of these two packages stay THE R classes (public.xml pins their ids)
rm -f "$GEN/com/syranix/R.java" "$GEN/androidx/recyclerview/R.java"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.apk
android_custom_package=com.syranix
P
