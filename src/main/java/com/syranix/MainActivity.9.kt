package com.syranix

import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

class MainActivity : ComponentActivity() {

    // Player screen: tracks error and loading state from the player and ties a playback session to the activity lifecycle.
    @Composable private fun PlaybackScreen(player: ExoPlayer, error: MutableState<String>, loading: MutableState<Boolean>, onClose: () -> Unit) {
        DisposableEffect(player) {
            val listener = object : Player.Listener {
                // Falls back to fixed text when the exception has no message, so the error overlay
                // still appears.
                override fun onPlayerError(e: PlaybackException) { error.value = e.message ?: "فشل تشغيل البث"; loading.value = false }
                override fun onPlaybackStateChanged(state: Int) { loading.value = state == Player.STATE_BUFFERING || state == Player.STATE_IDLE }
            }
            player.addListener(listener)
            val playback = PlaybackSession(ExoPlayerStreamEngine(player))
            val lifecycleObserver = LifecycleEventObserver { _, event ->
                when (event) {
                    // Send the session to the background on stop and bring it back on start.
                    Lifecycle.Event.ON_STOP -> playback.background()
                    Lifecycle.Event.ON_START -> playback.foreground()
                    else -> Unit
                }
            }
            lifecycle.addObserver(lifecycleObserver)
            // The observer goes first so no background or foreground call reaches a session that
            // is being disposed.
            onDispose { lifecycle.removeObserver(lifecycleObserver); player.removeListener(listener); playback.dispose() }
        }
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            AndroidView(factory = { ctx -> PlayerView(ctx).apply { useController = true; this.player = player; setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING) } }, modifier = Modifier.fillMaxSize())
            if (loading.value) CircularProgressIndicator(color = Gold, modifier = Modifier.align(Alignment.Center))
            // An empty error string means no error; any other value draws this dimmed overlay on
            // top of the video.
            if (error.value.isNotEmpty()) Box(Modifier.fillMaxSize().background(Color(0xCC000000)), contentAlignment = Alignment.Center) {
                StatusText(error.value, Color.White)
                // After a playback error the player sits idle, so prepare() is needed before
                // play() to retry; the overlay is cleared and the spinner shown first.
                TextButton(onClick = { error.value = ""; loading.value = true; player.prepare(); player.play() }, modifier = Modifier.align(Alignment.BottomCenter).padding(24.dp)) { Text("إعادة المحاولة", color = Gold) }
            }
            // Drawn last in the Box, so it stays above the error overlay and remains tappable.
            TextButton(onClick = onClose, modifier = Modifier.padding(16.dp)) { Text("‹ القنوات", color = Gold) }
        }
    }
}
