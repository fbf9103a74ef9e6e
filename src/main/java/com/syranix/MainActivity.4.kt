package com.syranix

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope

class MainActivity : ComponentActivity() {
    // Shows playback while a channel is selected, otherwise the guest launcher
    // or, when unconfigured or on the settings page, the admin/enrollment flow.
    @Composable
    private fun guestAppContent(
        store: Store, playing: MutableState<Channel?>, config: MutableState<DeviceConfig?>,
        repository: DeviceRepository, scope: CoroutineScope, status: MutableState<String>,
        busy: MutableState<Boolean>, page: MutableState<String>,
        settingsUnlocked: MutableState<Boolean>, guideStatus: MutableState<String>,
        guide: MutableState<List<Channel>>,
    ) {
        val current = playing.readPlaying()
        // Playback needs both a selected channel and a config. A channel left selected after the
        // config is cleared falls through to the launcher or enrollment, and a missing token is
        // passed as an empty string.
        if (current != null && config.readConfig() != null) {
            Playback(
                current, config.readConfig()!!, store.get("token") ?: "",
                onStop = remember { { playing.writePlaying(null) } },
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
                        // Only logo URLs for which PlaybackPolicy.origin returns a value are
                        // loaded; other values show no image.
                        if (hotelLogo != null && PlaybackPolicy.origin(hotelLogo) != null) {
                            AsyncImage(
                                hotelLogo, contentDescription = "Hotel logo",
                                modifier = Modifier.size(48.dp),
                            )
                        }
                        Text(config.readConfig()?.let { "${it.hotel.name}  ·  Room ${it.room.number}" }
                            ?: "Room TV enrollment")
                    }
                }
                Spacer(Modifier.height(18.dp))
                if (status.readStatus().isNotEmpty()) Text(status.readStatus(), color = Color(0xFFFFD58B))
                if (busy.readBusy()) LinearProgressIndicator(Modifier.fillMaxWidth())
                // "Settings" never shows the tab row. It falls through to the admin gate, as an
                // unconfigured device does, so every settings visit passes the PIN check unless it
                // is already unlocked.
                if (config.readConfig() != null && page.readPage() != "Settings") {
                    LazyRow(
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        contentPadding = PaddingValues(vertical = 8.dp),
                    ) {
                        items(listOf("Home", "Live TV", "Guide", "Hotel Information", "Apps", "Settings")) { name ->
                            TabButton(name, page, settingsUnlocked)
                        }
                    }
                    Spacer(Modifier.height(20.dp))
                    // A page name outside these five renders nothing below the tabs.
                    when (page.readPage()) {
                        "Home" -> Row(
                            Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(32.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Bottom) {
                                Text("Welcome", fontSize = 46.sp, fontWeight = FontWeight.Bold)
                                // The !! reads in these pages depend on the non-null check above,
                                // made in the same composition.
                                Text(config.readConfig()!!.hotel.name, fontSize = 34.sp)
                                Text("Enjoy your stay. Select an option with your remote.", Modifier.padding(top = 12.dp))
                            }
                            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(12.dp)) {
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
                            // For an empty list this placeholder is the only item, because the
                            // items call below adds nothing.
                            if (config.readConfig()!!.channels.isEmpty()) item { Text("No channels") }
                            // Channels are sorted by id so the list order is stable. Lazy list
                            // keys must be unique, so two channels sharing an id would fail at
                            // layout.
                            val sorted = config.readConfig()!!.channels.sortedBy { it.id }
                            items(sorted, key = { it.id }) { channel ->
                                ChannelItem(channel, playing)
                            }
                        }
                        "Guide" -> LazyColumn(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                            if (guideStatus.readGuideStatus().isNotEmpty()) {
                                item { Text(guideStatus.readGuideStatus()) }
                            }
                            // Guide rows have no key and keep the order of the guide list. The
                            // guide status shows above them.
                            items(guide.readGuide()) { channel ->
                                GuideItem(channel, config, playing)
                            }
                        }
                        "Hotel Information" -> LazyColumn(verticalArrangement = Arrangement.spacedBy(20.dp)) {
                            if (config.readConfig()!!.contents.isEmpty()) item { Text("No contents") }
                            val contents = config.readConfig()!!.contents
                            // Content ids act as keys and must not repeat.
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
                            // Apps are keyed by package name, so each package may appear once.
                            items(apps, key = { it.package_name }) { app ->
                                AppItem(app, this@MainActivity, status)
                            }
                        }
                    }
                } else {
                    if (!settingsUnlocked.readSettingsUnlocked()) {
                        // The second argument is true only when no admin PIN has been stored yet.
                        AdminGate(
                            store, store.get("admin_pin") == null,
                            onUnlock = remember { { settingsUnlocked.writeSettingsUnlocked(true) } },
                        )
                    } else Enrollment(
                        store, repository, config.readConfig() != null,
                        onEnrolled = remember {
                            { next ->
                                config.writeConfig(next); page.writePage("Home")
                                settingsUnlocked.writeSettingsUnlocked(false); status.writeStatus("")
                            }
                        },
                        onReset = remember(repository) {
                            {
                                // Clearing the config after the repository reset sends the next
                                // composition to the admin gate, since settings are also relocked
                                // here.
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

}
