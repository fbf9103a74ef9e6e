/*
 * Runs the whole room-TV interface in one activity. On creation it keeps the screen on, builds a
 * secure store and a device repository, and renders GuestApp under a dark theme. GuestApp holds
 * all screen state in remembered MutableStates (config, page, playing channel, status, busy flag,
 * settings lock, guide) and passes them to guestAppContent. guestAppContent chooses between
 * playback, the guest launcher pages and the PIN-gated enrollment screen. Setting the playing
 * channel switches to Playback, which builds an ExoPlayer limited to the hotel edge's origin and
 * ties it to the activity lifecycle through PlaybackSession; clearing it returns to the launcher.
 * Config comes from the start-up refresh, a manual refresh or enrollment, and each of these
 * replaces the state that every page reads.
 */
package com.syranix

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.ResolvingDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import coil.compose.AsyncImage
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

/**
 * All UI is composed from onCreate, and screen state lives in composables rather than in activity
 * fields.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The flag keeps the display awake while this window is shown, so the screen timeout does
        // not blank a playing channel or the launcher.
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // The store instance is shared: the repository gets it, and the UI reads the admin PIN,
        // token and base URL from it directly.
        val store = SecureStore(this)
        setContent {
            MaterialTheme(colorScheme = darkColorScheme(primary = Color(0xFF5EDCD3))) {
                GuestApp(store, DeviceRepository(store))
            }
        }
    }

    /**
     * Root composable. It owns every piece of screen state so it survives recomposition, and runs
     * the start-up refresh once. It reloads the guide when the Guide page opens or the config
     * version changes. Back closes playback first, then returns any other page to Home.
     */
    @Composable
    private fun GuestApp(store: Store, repository: DeviceRepository) {
        val scope = rememberCoroutineScope()
        // Starting from the cached config lets an enrolled TV show its launcher before the network
        // refresh finishes. A null config leads to the PIN gate and enrollment screens.
        val config = remember { mutableStateOf<DeviceConfig?>(repository.cachedConfig()) }
        // Page names are plain strings that the when in guestAppContent matches exactly, so an
        // unknown name renders the tab bar with no page body.
        val page = remember { mutableStateOf("Home") }
        // Non-null while a channel plays; while it and config are both set, guestAppContent shows
        // Playback in place of the launcher.
        val playing = remember { mutableStateOf<Channel?>(null) }
        val status = remember { mutableStateOf("") }
        val busy = remember { mutableStateOf(false) }
        // Settings need the PIN on each visit. Tab selection, Back, a finished enrollment and a
        // reset all set this back to false.
        val settingsUnlocked = remember { mutableStateOf(false) }
        val guide = remember { mutableStateOf<List<GuideEntry>>(emptyList()) }
        val guideStatus = remember { mutableStateOf("Loading program guide…") }
        // Keyed on Unit, so this runs once while GuestApp stays in composition. The refresh runs
        // on IO, and the result either replaces the config or leaves the cached one in place with
        // an offline message.
        LaunchedEffect(Unit) {
            busy.value = true
            // On success, autoPlay picks the repository's default live channel and otherwise
            // clears playback. On failure, config keeps the cached value it started with, and the
            // message text is appended only when the exception has one.
            runCatching { withContext(Dispatchers.IO) { repository.refresh() } }
                .onSuccess { config.value = it; playing.value = if (it.autoPlay) repository.defaultLiveChannel() else null }
                // One heartbeat after a successful start-up refresh; a failed one changes nothing.
                .onSuccess { launch(Dispatchers.IO) { runCatching { repository.heartbeat() } } }
                .onFailure { status.value = "Offline. Showing the last saved playlist. ${it.message.orEmpty()}" }
            // Reached after both outcomes, because runCatching absorbs the failure, so the
            // progress bar always clears.
            busy.value = false
        }
        // Switching to Guide, or getting a new config version while on Guide, reloads the list.
        // Leaving the page keeps the last list and status in state.
        LaunchedEffect(page.value, config.value?.version) {
            if (page.value == "Guide") {
                guideStatus.value = "Loading program guide…"
                // Success clears the status so only entries show. Failure stores an empty list
                // with an explanatory status, so the page shows just that message.
                guide.value = runCatching { withContext(Dispatchers.IO) { repository.guide() } }.onSuccess { guideStatus.value = "" }
                    .getOrElse {
                        guideStatus.value = "Program guide is unavailable. ${it.message.orEmpty()}\u2028Live channels keep playing from their configured official sources."
                        emptyList()
                    }
            }
        }
        // On Home with nothing playing, the handler is still enabled, so the press is consumed and
        // nothing happens rather than the activity closing.
        BackHandler {
            when {
                playing.value != null -> playing.value = null
                page.value != "Home" -> {
                    page.value = "Home"
                    settingsUnlocked.value = false
                }
            }
        }
        // The Surface sets white as the default content colour for all text below it.
        Surface(Modifier.fillMaxSize(), color = Color(0xFF101B31), contentColor = Color.White) {
            guestAppContent(store, playing, config, repository, scope, status, busy, page, settingsUnlocked, guideStatus, guide)
        }
    }

    private fun writeGuideStatus(guideStatus: MutableState<String>, s: String) {
        guideStatus.value = s
    }

    // Reloads the device configuration in the background; falls back to the saved one when that fails.
    private fun refresh(
        scope: CoroutineScope,
        repository: DeviceRepository,
        busy: MutableState<Boolean>,
        config: MutableState<DeviceConfig?>,
        playing: MutableState<Channel?>,
        status: MutableState<String>
    ) {
        // Runs in the caller's composition scope, so the refresh is cancelled if that composition
        // leaves.
        scope.launch {
            writeBusy(busy, true)
            try {
                val fresh = withContext(Dispatchers.IO) { repository.refresh() }
                config.writeConfig(fresh)
                // Keeps playing only if a channel with the same id is still in the new config, and
                // uses the fresh Channel object. Playback's remember keys include playback_url, so
                // a changed URL rebuilds the player. A removed channel ends playback.
                playing.writePlaying(playing.readPlaying()?.let { current -> fresh.channels.find { it.id == current.id } })
                status.writeStatus("")
            } catch (error: Exception) {
                // On any exception the screen reverts to the cached config. The status shows the
                // exception's message, or the fallback text when it has none.
                config.writeConfig(repository.cachedConfig())
                status.writeStatus(error.message ?: "Management unavailable. Using saved hotel settings.")
            } finally {
                // The finally block clears busy after success, failure and cancellation alike.
                writeBusy(busy, false)
            }
        }
    }

    // Shows playback while a channel is selected, otherwise the guest launcher
    // or, when unconfigured or on the settings page, the admin/enrollment flow.
    @Composable
    private fun guestAppContent(
        store: Store, playing: MutableState<Channel?>, config: MutableState<DeviceConfig?>,
        repository: DeviceRepository, scope: CoroutineScope, status: MutableState<String>,
        busy: MutableState<Boolean>, page: MutableState<String>,
        settingsUnlocked: MutableState<Boolean>, guideStatus: MutableState<String>,
        guide: MutableState<List<GuideEntry>>,
    ) {
        // Read during composition, so writing playing recomposes this function and swaps the whole
        // screen.
        val current = playing.readPlaying()
        // Playback needs the config for the edge origin, so a channel set while config is null
        // keeps the launcher visible.
        if (current != null && config.readConfig() != null) {
            // A missing token becomes an empty string in the player's Bearer header. close is
            // remembered once, so Playback keeps getting the same lambda instance.
            Playback(
                current, config.readConfig()!!, store.get("token") ?: "",
                close = remember { { playing.writePlaying(null) } },
            )
        } else {
            Column(Modifier.fillMaxSize().padding(28.dp)) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    Text("SyraNix", color = Color(0xFF5EDCD3), fontWeight = FontWeight.Bold, fontSize = 22.sp)
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                        val hotelLogo = config.readConfig()?.hotel?.logo_url
                        // The logo loads only when its URL passes the same origin check as
                        // playback: an http or https host with no user info, query or fragment.
                        if (hotelLogo != null && PlaybackPolicy.origin(hotelLogo) != null) {
                            AsyncImage(
                                hotelLogo, contentDescription = "Hotel logo",
                                modifier = Modifier.size(48.dp),
                            )
                        }
                        // Shows the hotel and room once a config exists; otherwise the header
                        // marks the screen as enrollment.
                        Text(config.readConfig()?.let { "${it.hotel.name}  ·  Room ${it.room.number}" }
                            ?: "Room TV enrollment")
                    }
                }
                Spacer(Modifier.height(18.dp))
                // Status shows offline, refresh and app-launch messages and stays until something
                // writes an empty string.
                if (status.readStatus().isNotEmpty()) Text(status.readStatus(), color = Color(0xFFFFD58B))
                if (readBusy(busy)) LinearProgressIndicator(Modifier.fillMaxWidth())
                // The tab bar and guest pages need a config and are hidden on Settings. Every
                // other case, including an unenrolled TV, falls to the PIN gate and enrollment.
                if (config.readConfig() != null && page.readPage() != "Settings") {
                    LazyRow(
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        contentPadding = PaddingValues(vertical = 8.dp),
                    ) {
                        // Tab labels are also the page keys, so they must match the when branches
                        // below exactly. Settings has no branch because selecting it makes the
                        // enclosing if fail.
                        items(listOf("Home", "Live TV", "Guide", "Hotel Information", "Apps", "Settings")) { name ->
                            TabButton(name, page, settingsUnlocked)
                        }
                    }
                    Spacer(Modifier.height(20.dp))
                    // Any page name outside these branches renders nothing under the tab bar.
                    when (page.readPage()) {
                        "Home" -> Row(
                            Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(32.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Bottom) {
                                Text("Welcome", fontSize = 46.sp, fontWeight = FontWeight.Bold)
                                // This !! holds because the branch sits inside the config != null
                                // check above.
                                Text(config.readConfig()!!.hotel.name, fontSize = 34.sp)
                                Text("Enjoy your stay. Select an option with your remote.", Modifier.padding(top = 12.dp))
                            }
                            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                                // Home offers four shortcuts, the tabs without Home and Settings.
                                // Each one only changes the page and leaves settings locked.
                                listOf("Live TV", "Guide", "Hotel Information", "Apps").forEach { label ->
                                    LauncherCard(Modifier.fillMaxWidth(), { page.writePage(label) }) {
                                        Text(label, fontSize = 22.sp, modifier = Modifier.padding(22.dp))
                                    }
                                }
                            }
                        }
                        "Live TV" -> LazyColumn(
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                            contentPadding = PaddingValues(8.dp),
                        ) {
                            // An empty channel list gets a placeholder item, and the items call
                            // below then adds nothing.
                            if (config.readConfig()!!.channels.isEmpty()) item { Text("No channels") }
                            // Channels are listed by ascending id. The ids are also lazy-list
                            // keys, so each must be unique within the config.
                            val sorted = config.readConfig()!!.channels.sortedBy { it.id }
                            items(sorted, key = { it.id }) { channel ->
                                ChannelItem(channel, playing)
                            }
                        }
                        "Guide" -> LazyColumn(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                            // The status item sits above the entries. After a failed load it is
                            // the only item, because the list is empty.
                            if (guideStatus.readGuideStatus().isNotEmpty()) {
                                item { Text(guideStatus.readGuideStatus()) }
                            }
                            // Entries have no key and keep the order the repository returned.
                            items(guide.readGuide()) { entry ->
                                GuideItem(entry, config, playing)
                            }
                        }
                        "Hotel Information" -> LazyColumn(verticalArrangement = Arrangement.spacedBy(20.dp)) {
                            // Contents keep the order of the config. Each content id is the list
                            // key, so ids must be unique.
                            if (config.readConfig()!!.contents.isEmpty()) item { Text("No contents") }
                            val contents = config.readConfig()!!.contents
                            items(contents, key = { it.id }) { content ->
                                ContentItem(content)
                            }
                        }
                        "Apps" -> LazyColumn(
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                            contentPadding = PaddingValues(8.dp),
                        ) {
                            if (config.readConfig()!!.apps.isEmpty()) item { Text("No apps") }
                            val apps = config.readConfig()!!.apps
                            // The package name is the key, so each allowed app may appear only
                            // once in the config.
                            items(apps, key = { it.package_name }) { app ->
                                AppItem(app, this@MainActivity, status)
                            }
                        }
                    }
                } else {
                    // The gate shows until a correct PIN, or a newly set one, flips
                    // settingsUnlocked; only then does Enrollment render.
                    if (!settingsUnlocked.readSettingsUnlocked()) {
                        // Setup mode is chosen when no admin_pin is stored, so whoever opens
                        // settings first chooses the PIN.
                        AdminGate(
                            store, store.get("admin_pin") == null,
                            onUnlocked = remember { { settingsUnlocked.writeSettingsUnlocked(true) } },
                        )
                    } else Enrollment(
                        store, repository, config.readConfig() != null,
                        onEnrolled = remember {
                            { next ->
                                config.writeConfig(next); page.writePage("Home")
                                // With config now set and page on Home, the next composition shows
                                // the guest launcher. Clearing status removes any earlier offline
                                // message.
                                settingsUnlocked.writeSettingsUnlocked(false); status.writeStatus("")
                            }
                        },
                        onReset = remember(repository) {
                            {
                                // With config null the screen stays in the gate and enrollment
                                // branch whatever the page is. The relock sends it back to the PIN
                                // gate.
                                repository.reset(); config.writeConfig(null)
                                settingsUnlocked.writeSettingsUnlocked(false)
                            }
                        },
                        onRefresh = remember(scope, repository) {
                            { refresh(scope, repository, busy, config, playing, status) }
                        },
                    )
                }
            }
        }
    }

    private fun guestAppPageTitleSelected(pageTitle: String, selectedPageTitle: MutableState<String>) {
        selectedPageTitle.value = pageTitle
    }

    /**
     * PIN screen with two modes. In setup mode it stores the typed PIN as admin_pin and unlocks.
     * Otherwise the typed PIN must equal the stored one. The attempt count and the block deadline
     * live only in this composable's remembered state, so both reset when it leaves composition.
     */
    @Composable
    private fun AdminGate(store: Store, setup: Boolean, onUnlocked: () -> Unit) {
        var pin by remember { mutableStateOf("") }
        var error by remember { mutableStateOf("") }
        var attempts by remember { mutableIntStateOf(0) }
        var blockedUntil by remember { mutableLongStateOf(0L) }
        Column(
            verticalArrangement = Arrangement.spacedBy(14.dp),
            modifier = Modifier.width(420.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                if (setup) "Set administrator PIN" else "Administrator settings",
                fontSize = 26.sp,
            )
            Text(
                if (setup) {
                    "Choose at least six digits. Keep this PIN with hotel staff."
                } else {
                    "Enter the hotel administrator PIN."
                },
            )
            // Input keeps only digits, at most twelve, so any other characters are dropped before
            // the length check.
            OutlinedTextField(
                value = pin,
                onValueChange = { value ->
                    pin = value.filter { ch -> ch.isDigit() }.take(12)
                },
                label = { Text("Administrator PIN") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                visualTransformation = PasswordVisualTransformation(),
            )
            if (error.isNotEmpty()) Text(error, color = Color(0xFFFFD58B))
            LauncherCard(onClick = {
                if (System.currentTimeMillis() < blockedUntil) {
                    // While blocked, presses only repeat this message; the PIN is not compared and
                    // attempts do not grow.
                    error = "Too many attempts. Wait 30 seconds."
                } else if (setup && pin.length < 6) {
                    // In setup a PIN must have six to twelve digits, twelve being the input cap
                    // above.
                    error = "Use at least six digits."
                } else if (setup) {
                    // The PIN is stored exactly as typed, digits only, and then unlocks at once.
                    store.put("admin_pin", pin)
                    onUnlocked()
                } else if (store.get("admin_pin") == pin) {
                    onUnlocked()
                } else {
                    // Five wrong PINs in a row lock the gate for 30 seconds.
                    attempts += 1
                    // Example: misses one to four only show the error. The fifth sets the block
                    // 30000 ms ahead and resets the count to zero, so five more misses are needed
                    // for the next block.
                    if (attempts >= 5) {
                        blockedUntil = System.currentTimeMillis() + 30000
                        attempts = 0
                    }
                    error = "Incorrect PIN."
                }
            }) {
                Text(
                    if (setup) "Save PIN" else "Unlock",
                    modifier = Modifier.padding(16.dp),
                )
            }
        }
    }

    private companion object {
        private const val emulatorHost = "10.0.2.2"
        private const val loopbackHost = "127.0.0.1"
    }

    /**
     * Two modes. It shows a form (URL, enrollment code, room name) when the TV is neither enrolled
     * nor holding a token. Otherwise it shows a management view with refresh and a two-step reset.
     * The form fields live in MutableStates that are handed to submitClicked, which runs the
     * request in a coroutine outside composition.
     */
    @Composable
    private fun Enrollment(
        store: Store,
        repository: DeviceRepository,
        enrolled: Boolean,
        onEnrolled: (DeviceConfig) -> Unit,
        onReset: () -> Unit,
        onRefresh: () -> Unit
    ) {
        val scope = rememberCoroutineScope()
        // The URL field is prefilled from the stored base_url; when none is stored it starts
        // blank.
        val baseState = remember { mutableStateOf(store.get("base_url") ?: "") }
        val codeState = remember { mutableStateOf("") }
        val nameState = remember { mutableStateOf("Room TV") }
        // Nullable, but read through orEmpty, so null and empty both hide the error line.
        val errorState = remember { mutableStateOf<String?>("") }
        val busyState = remember { mutableStateOf(false) }
        var base by baseState
        var code by codeState
        var name by nameState
        val error = readError(errorState).orEmpty()
        val busy = readBusy(busyState)
        var confirmReset by remember { mutableStateOf(false) }
        Column(Modifier.width(580.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(if (enrolled) "Device settings" else "Enroll this TV", fontSize = 28.sp)
            // A stored token without a config also shows the management view instead of the form.
            if (!enrolled && store.get("token") == null) {
                OutlinedTextField(
                    base,
                    { base = it },
                    Modifier.fillMaxWidth(),
                    label = { Text("Management URL") },
                    singleLine = true
                )
                OutlinedTextField(code, { code = it }, label = { Text("Enrollment code") }, singleLine = true)
                OutlinedTextField(name, { name = it }, label = { Text("Room name") }, singleLine = true)
                if (error.isNotEmpty()) Text(error, color = Color(0xFFFFD58B))
                if (busy) LinearProgressIndicator()
                // State holders are passed rather than values, so the coroutine reads the field
                // text when the request starts.
                LauncherCard(onClick = {
                    submitClicked(scope, busyState, onEnrolled, repository, baseState, codeState, nameState, errorState)
                }) {
                    Text("Enroll", Modifier.padding(16.dp))
                }
            } else {
                // Shows the URL held in this composable, which is the stored base_url or the text
                // last typed.
                Text("Management: $base")
                LauncherCard(onClick = onRefresh) {
                    Text("Refresh configuration", Modifier.padding(16.dp))
                }
                // First press asks for confirmation, the second one resets.
                LauncherCard(onClick = {
                    if (confirmReset) {
                        // Disarming before the reset keeps the confirmation from carrying over
                        // into the next visit of this composable.
                        confirmReset = false
                        onReset()
                    } else {
                        // Arms the reset; the label below switches to the confirmation text.
                        confirmReset = true
                    }
                }) {
                    Text(
                        if (confirmReset) "Confirm: remove room enrollment and local PIN" else "Reset enrollment",
                        Modifier.padding(16.dp)
                    )
                }
            }
        }
    }

    /**
     * These read and write helpers only get and set MutableState.value and add no checks.
     */
    private fun readBase(baseState: MutableState<String>): String = baseState.value

    private fun writeBase(baseState: MutableState<String>, value: String) {
        baseState.value = value
    }

    private fun readCode(codeState: MutableState<String>): String = codeState.value

    private fun writeCode(codeState: MutableState<String>, value: String) {
        codeState.value = value
    }

    private fun readName(nameState: MutableState<String>): String = nameState.value

    private fun writeName(nameState: MutableState<String>, value: String) {
        nameState.value = value
    }

    private fun readError(errorState: MutableState<String?>): String? = errorState.value

    private fun writeError(errorState: MutableState<String?>, value: String?) {
        errorState.value = value
    }

    private fun readBusy(busyState: MutableState<Boolean>): Boolean = busyState.value

    private fun writeBusy(busyState: MutableState<Boolean>, value: Boolean) {
        busyState.value = value
    }

    private fun readConfirmReset(confirmResetState: MutableState<Boolean>): Boolean =
        confirmResetState.value

    private fun writeConfirmReset(confirmResetState: MutableState<Boolean>, value: Boolean) {
        confirmResetState.value = value
    }

    // The first click only asks for confirmation; the second one performs the reset.
    private fun resetClicked(onReset: () -> Unit, confirmResetState: MutableState<Boolean>) {
        if (readConfirmReset(confirmResetState)) onReset() else writeConfirmReset(confirmResetState, true)
    }

    /**
     * Presses are ignored while busy is true; the launched body is what sets it.
     */
    private fun submitClicked(
        scope: CoroutineScope,
        busyState: MutableState<Boolean>,
        onEnrolled: (DeviceConfig) -> Unit,
        repository: DeviceRepository,
        baseState: MutableState<String>,
        codeState: MutableState<String>,
        nameState: MutableState<String>,
        errorState: MutableState<String?>,
    ) {
        if (!readBusy(busyState)) {
            scope.launch {
                enrollmentSubmitBody(onEnrolled, busyState, repository, baseState, codeState, nameState, errorState)
            }
        }
    }

    /**
     * Order matters. Busy is set and the error cleared before the network call. onEnrolled runs
     * back on the scope's context after the IO call returns. finally always clears busy.
     */
    private suspend fun enrollmentSubmitBody(
        onEnrolled: (DeviceConfig) -> Unit,
        busyState: MutableState<Boolean>,
        repository: DeviceRepository,
        baseState: MutableState<String>,
        codeState: MutableState<String>,
        nameState: MutableState<String>,
        errorState: MutableState<String?>,
    ) {
        writeBusy(busyState, true)
        writeError(errorState, "")
        try {
            // The three inputs are passed exactly as typed; this method does no trimming or
            // validation.
            val config = withContext(Dispatchers.IO) { repository.enroll(readBase(baseState), readCode(codeState), readName(nameState)) }
            onEnrolled(config)
        } catch (e: Exception) {
            // A message-less exception gets a generic text, so the form never shows an empty error
            // line.
            writeError(errorState, e.message ?: "Enrollment failed")
        } finally {
            writeBusy(busyState, false)
        }
    }

    /**
     * Builds one ExoPlayer for each combination of channel, URL, edge and token, and refuses to
     * build it unless PlaybackPolicy.allowed accepts the URL. Each data request is checked again
     * against the edge origin, so a manifest pointing elsewhere fails instead of leaving the edge.
     * The overlay shows the channel, a loading bar, retry on error, and Back.
     */
    @OptIn(UnstableApi::class)
    @Composable
    private fun Playback(channel: Channel, config: DeviceConfig, token: String, close: () -> Unit) {
        // Error and loading states are recreated for each channel id, so a new channel starts
        // clean.
        val error = remember(channel.id) { mutableStateOf("") }
        val loading = remember(channel.id) { mutableStateOf(true) }
        // A change in any remember key builds a new player. check throws IllegalStateException
        // from composition when the URL is not a /stream/ path on the edge's origin.
        val player =
            remember(channel.id, channel.playback_url, config.edge_url, token) {
                check(PlaybackPolicy.allowed(config.edge_url, channel.playback_url)) {
                    "Playback must use this hotel's edge"
                }
                // Redirects are disabled so every media request stays on the configured edge.
                val http = OkHttpClient.Builder().followRedirects(false).followSslRedirects(false).build()
                // Every media request carries the device token as a Bearer header.
                val dataSource =
                    OkHttpDataSource.Factory(http).setDefaultRequestProperties(
                        mapOf("Authorization" to "Bearer $token"),
                    )
                // The resolver sees each DataSpec before it opens, including segment requests
                // named by the manifest. Scheme and authority must both match, so the same host on
                // another port, or over http instead of https, is refused.
                val dataSourceFactory =
                    ResolvingDataSource.Factory(dataSource) { spec ->
                        check(PlaybackPolicy.origin(spec.uri.toString()) == PlaybackPolicy.origin(config.edge_url)) {
                            "Media request must remain on this hotel's edge"
                        }
                        spec
                    }
                // this is the activity, used as the player's Context.
                ExoPlayer.Builder(this)
                    .setMediaSourceFactory(DefaultMediaSourceFactory(dataSourceFactory))
                    .build()
                    .also {
                        it.setMediaItem(MediaItem.fromUri(channel.playback_url))
                        it.prepare()
                        // Playback starts as soon as enough is buffered, with no further call
                        // needed.
                        it.playWhenReady = true
                    }
            }
        // Keyed on the player, so a rebuilt player gets a new listener, observer and session, and
        // the previous ones are disposed.
        DisposableEffect(player) { playbackEffect(player, this@MainActivity, loading, error, this) }

        Box(
            Modifier.fillMaxSize().background(Color.Black),
            contentAlignment = Alignment.TopStart,
        ) {
            // factory creates the view once. update rebinds it when a new player instance replaces
            // the old one.
            AndroidView(
                factory = {
                    PlayerView(it).apply {
                        this.player = player
                        useController = true
                        // Requesting focus on the PlayerView lets remote keys reach the player
                        // controls.
                        requestFocus()
                    }
                },
                modifier = Modifier.fillMaxSize(),
                update = { it.player = player },
            )
            Column(
                Modifier.padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text("${channel.number} · ${channel.name}")
                // Loading is true while the player reports BUFFERING or IDLE, as set by
                // playbackEffect's listener.
                if (isLoading(loading)) {
                    Text("Starting local channel…")
                    LinearProgressIndicator()
                }
                if (errorMessage(error).isNotEmpty()) {
                    Text(errorMessage(error), color = Color(0xFFFFD58B))
                    // The retry lambda is remembered against the state objects and the player, so
                    // it changes only when one of those is replaced.
                    val retry = remember(error, loading, player) { { playbackRetry(player, error, loading) } }
                    LauncherCard(onClick = retry) { Text("Retry playback") }
                }
                // Back calls close, which clears playing and returns to the launcher; the hardware
                // Back key does the same through GuestApp's BackHandler.
                LauncherCard(onClick = close) { Text("Back") }
            }
        }
    }


    /**
     * Links the player to UI state and to the activity lifecycle. A player error stores its
     * message and stops loading, and state changes set loading. Lifecycle events reach the player
     * only through the PlaybackSession. The returned disposal undoes all three links, so callers
     * key the effect on the player.
     */
    private fun playbackEffect(
        player: ExoPlayer,
        activity: ComponentActivity,
        loading: MutableState<Boolean>,
        error: MutableState<String>,
        effect: DisposableEffectScope,
    ): DisposableEffectResult {
        val listener = object : Player.Listener {
            // An exception without a message falls back to a fixed text.
            override fun onPlayerError(e: PlaybackException) { error.value = e.message ?: "فشل تشغيل البث"; loading.value = false }
            // Only BUFFERING and IDLE count as loading; READY and ENDED clear it.
            override fun onPlaybackStateChanged(state: Int) { loading.value = state == Player.STATE_BUFFERING || state == Player.STATE_IDLE }
        }
        player.addListener(listener)
        // Once this session closes, PlaybackSession ignores later foreground and background calls,
        // so lifecycle events no longer reach the engine.
        val playback = PlaybackSession(ExoPlayerStreamEngine(player))
        val lifecycleObserver = LifecycleEventObserver { _, event ->
            when (event) {
                // Send the session to the background on stop and bring it back on start.
                Lifecycle.Event.ON_STOP -> playback.background()
                Lifecycle.Event.ON_START -> playback.foreground()
                else -> Unit
            }
        }
        activity.lifecycle.addObserver(lifecycleObserver)
        // Teardown order: the lifecycle observer is removed, then the UI listener, and the session
        // closes last, which releases the engine once.
        return effect.onDispose { activity.lifecycle.removeObserver(lifecycleObserver); player.removeListener(listener); playback.close() }
    }

    private fun isLoading(loading: MutableState<Boolean>): Boolean = loading.value

    private fun errorMessage(error: MutableState<String>): String = error.value

    // Clears the error, shows loading again and prepares the idle player before playing.
    private fun playbackRetry(player: ExoPlayer, error: MutableState<String>, loading: MutableState<Boolean>) {
        error.value = ""; loading.value = true; player.prepare(); player.play()
    }

    // Player screen: tracks error and loading state from the player and ties a playback session to the activity lifecycle.
    @Composable private fun PlaybackScreen(player: ExoPlayer, error: MutableState<String>, loading: MutableState<Boolean>, onClose: () -> Unit) {
        DisposableEffect(player) { playbackEffect(player, this@MainActivity, loading, error, this) }
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            // The built-in buffering spinner shows only while the player is set to play.
            AndroidView(factory = { ctx -> PlayerView(ctx).apply { useController = true; this.player = player; setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING) } }, modifier = Modifier.fillMaxSize())
            if (loading.value) CircularProgressIndicator(color = Gold, modifier = Modifier.align(Alignment.Center))
            if (error.value.isNotEmpty()) Box(Modifier.fillMaxSize().background(Color(0xCC000000)), contentAlignment = Alignment.Center) {
                StatusText(error.value, Color.White)
                TextButton(onClick = { playbackRetry(player, error, loading) }, modifier = Modifier.align(Alignment.BottomCenter).padding(24.dp)) { Text("إعادة المحاولة", color = Gold) }
            }
            TextButton(onClick = onClose, modifier = Modifier.padding(16.dp)) { Text("‹ القنوات", color = Gold) }
        }
    }
    // Selects the page, relocks settings and borders the tab of the page shown.
    @Composable
    private fun TabButton(name: String, page: MutableState<String>, settingsUnlocked: MutableState<Boolean>) {
        LauncherCard(
            onClick = { guestAppPageTitleSelected(name, page); settingsUnlocked.writeSettingsUnlocked(false) },
            isSelected = page.readPage() == name,
        ) {
            Text(name, Modifier.padding(horizontal = 18.dp, vertical = 10.dp))
        }
    }

    @Composable
    private fun ChannelItem(channel: Channel, playing: MutableState<Channel?>) {
        // Setting playing makes guestAppContent switch to Playback for this channel.
        LauncherCard(Modifier.fillMaxWidth(), { playing.writePlaying(channel) }) {
            Text("${channel.number} · ${channel.name}", fontSize = 22.sp, modifier = Modifier.padding(18.dp))
        }
    }

    // Times are shown in the hotel's timezone; choosing the entry plays its channel.
    @Composable
    private fun GuideItem(entry: GuideEntry, config: MutableState<DeviceConfig?>, playing: MutableState<Channel?>) {
        // With no config it emits nothing and returns early.
        val hotelConfig = config.readConfig() ?: return
        val zone = hotelConfig.hotel.timezone
        // An entry whose channel is missing from the config still shows, labelled by id, but
        // choosing it does nothing.
        val channel = hotelConfig.channels.find { it.id == entry.channel_id }
        LauncherCard(Modifier.fillMaxWidth(), { channel?.let { playing.writePlaying(it) } }) {
            Column(Modifier.padding(18.dp)) {
                // guideTime gives a weekday plus 24-hour time in the hotel zone, or the raw string
                // when parsing or the zone lookup fails.
                Text("${guideTime(entry.start, zone)} – ${guideTime(entry.end, zone)}  ${entry.title}", fontSize = 22.sp)
                Text(channel?.let { "${it.number} · ${it.name}" } ?: "Channel ${entry.channel_id}", color = Color(0xFFB9C8D4))
            }
        }
    }

    @Composable
    private fun ContentItem(content: Content) {
        LauncherCard(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(18.dp)) {
                Text(content.title, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                Text(content.body)
            }
        }
    }

    // Starts the app's TV (or phone) launcher entry; an app that is not installed is reported in
    // the status line.
    @Composable
    private fun AppItem(app: AllowedApp, activity: ComponentActivity, status: MutableState<String>) {
        LauncherCard(Modifier.fillMaxWidth(), {
            val packages = activity.packageManager
            val launch = packages.getLeanbackLaunchIntentForPackage(app.package_name)
                ?: packages.getLaunchIntentForPackage(app.package_name)
            // Launch failures show in the shared status line above the pages.
            if (launch == null) status.writeStatus("${app.label} is not installed.") else activity.startActivity(launch)
        }) {
            Text(app.label, fontSize = 22.sp, modifier = Modifier.padding(18.dp))
        }
    }

    /**
     * Several of these helpers share MutableState<String> or MutableState<Boolean> receivers, so
     * the types do not stop readPage being called on the status state; only the names tell them
     * apart.
     */
    private fun MutableState<Channel?>.readPlaying(): Channel? = value

    private fun MutableState<Channel?>.writePlaying(value: Channel?) {
        this.value = value
    }

    private fun MutableState<DeviceConfig?>.readConfig(): DeviceConfig? = value

    private fun MutableState<DeviceConfig?>.writeConfig(value: DeviceConfig?) {
        this.value = value
    }

    private fun MutableState<String>.readStatus(): String = value

    private fun MutableState<String>.writeStatus(value: String) {
        this.value = value
    }

    private fun MutableState<String>.readPage(): String = value

    private fun MutableState<String>.writePage(value: String) {
        this.value = value
    }

    private fun MutableState<Boolean>.readSettingsUnlocked(): Boolean = value

    private fun MutableState<Boolean>.writeSettingsUnlocked(value: Boolean) {
        this.value = value
    }

    private fun MutableState<String>.readGuideStatus(): String = value

    private fun MutableState<List<GuideEntry>>.readGuide(): List<GuideEntry> = value
}

/**
 * Parses an ISO-8601 timestamp with an offset or zone, moves it to the hotel zone and formats it
 * as a short weekday and 24-hour time. Day names follow the device's default locale. Example:
 * 18:30 at offset +00:00, shown in a zone two hours ahead, becomes the weekday followed by 20:30.
 * Any parse or zone error returns the input unchanged.
 */
private fun guideTime(value: String, timezone: String): String = runCatching {
    ZonedDateTime.parse(value).withZoneSameInstant(ZoneId.of(timezone)).format(DateTimeFormatter.ofPattern("EEE HH:mm"))
}.getOrDefault(value)

data class ServerCandidate(val baseUrl: String, val backups: List<String>)

/** Accent colour of the player screen's controls. */
private val Gold = Color(0xFFE8C15A)

/**
 * Padded text used for the message in the player screen's error overlay.
 */
@Composable
private fun StatusText(text: String, color: Color) {
    Text(text, Modifier.padding(24.dp), color = color)
}
