package com.syranix

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the display from sleeping while this window is visible, including during playback.
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        val store = SecureStore(this)
        setContent {
            MaterialTheme(colorScheme = darkColorScheme(primary = Color(0xFF5EDCD3))) {
                GuestApp(store, DeviceRepository(store))
            }
        }
    }

    @Composable
    private fun GuestApp(store: Store, repository: DeviceRepository) {
        val scope = rememberCoroutineScope()
        // Starts from the cached config so the screen can render before the network refresh
        // finishes.
        var config by remember { mutableStateOf<DeviceConfig?>(repository.cachedConfig()) }
        var page by remember { mutableStateOf("Home") }
        var playing by remember { mutableStateOf<Channel?>(null) }
        var status by remember { mutableStateOf("") }
        var busy by remember { mutableStateOf(false) }
        var settingsUnlocked by remember { mutableStateOf(false) }
        var guide by remember { mutableStateOf<List<GuideEntry>>(emptyList()) }
        var guideStatus by remember { mutableStateOf("Loading program guide…") }
        // Runs once when GuestApp first enters composition. On success the fresh config replaces
        // the cached one, and playback starts on the default live channel only if autoPlay is set.
        // On failure the cached config stays and status explains why.
        LaunchedEffect(Unit) {
            busy = true
            runCatching { repository.refreshDevice() }
                .onSuccess { config = it; playing = if (it.autoPlay) repository.defaultLiveChannel() else null }
                .onFailure { status = "Offline. Showing the last saved playlist. ${it.message.orEmpty()}" }
            busy = false
        }
        // Keyed on page and config version, so the guide reloads on entering Guide and again
        // whenever a refresh brings a new version. Changing either key cancels a load in flight.
        // Leaving Guide does not clear the last list.
        LaunchedEffect(page, config?.version) {
            if (page == "Guide") {
                guideStatus = "Loading program guide…"
                guide = runCatching { repository.guide() }.onSuccess { guideStatus = "" }
                    .getOrElse {
                        guideStatus = "Program guide is unavailable. ${it.message.orEmpty()}\u2028Live channels keep playing from their configured official sources."
                        emptyList()
                    }
            }
        }
        // Back closes the player first, then returns to Home and locks settings again. On Home
        // with nothing playing it still consumes the press and does nothing, so back never
        // finishes the activity.
        BackHandler {
            when {
                playing != null -> playing = null
                page != "Home" -> {
                    page = "Home"
                    settingsUnlocked = false
                }
            }
        }
        Surface(Modifier.fillMaxSize(), color = Color(0xFF101B31), contentColor = Color.White) {
            guestAppContent(this@MainActivity, store, playing, {
                playing = it
            }, config, repository, scope, status, {
                status = it
            }, busy, {
                busy = it
            }, page, {
                page = it
            }, {
                settingsUnlocked = it
            }, settingsUnlocked, guideStatus, guide)
        }
    }

    private fun pin(store: Store, device: String): String = (store.getString("pin:" + device, null) ?: run {
            val suffix = store.getString("deviceId", "")?.takeLast(4)?.uppercase() ?: "TV"
            ("${BuildConfig.GIMBUAI_GUEST_PIN}-" + suffix).also { store.putString("pin:" + device, it) }
        })
}

@Composable
private fun TopBar(config: DeviceConfig, page: String, settings: () -> Unit, home: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(34.dp, 28.dp, 34.dp, 0.dp), verticalAlignment = Alignment.CenterVertically) {
        Image(painterResource(R.drawable.ic_launcher_foreground), null, Modifier.size(58.dp).clip(CircleShape).background(Color.White.copy(0.12f)).padding(5.dp))
        Spacer(Modifier.width(14.dp))
        // Weight gives this column only the width left over, so long hotel or room text is
        // ellipsized and the settings button stays on screen.
        Column(Modifier.weight(1f)) {
            Text(config.hotel, fontSize = 28.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text("${config.appName} · Room ${config.room}", color = Color(0xFFB9C8D4), maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Text(if (page == "Guide") "TV Guide" else "Entertainment", color = Color(0xFF9BE7D3), fontWeight = FontWeight.Bold)
        IconButton(onClick = settings, modifier = Modifier.padding(start = 10.dp)) { Icon(Icons.Default.Settings, "Settings") }
    }
}
