package com.syranix

import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.ResolvingDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import okhttp3.OkHttpClient

class MainActivity : ComponentActivity() {
    @OptIn(UnstableApi::class)
    @Composable
    private fun Playback(channel: Channel, config: DeviceConfig, token: String, close: () -> Unit) {
        // Keyed by channel id, so switching channels clears the error and shows loading again.
        val error = remember(channel.id) { mutableStateOf("") }
        val loading = remember(channel.id) { mutableStateOf(true) }
        // Any change to channel, URL, edge or token builds a new player; the effect keyed on it
        // below then runs again for the new instance.
        val player =
            remember(channel.id, channel.playback_url, config.edge_url, token) {
                // A disallowed URL throws here, so no player is ever built for it.
                check(PlaybackPolicy.allowed(config.edge_url, channel.playback_url)) {
                    "Playback must use this hotel's edge"
                }
                // Redirects are disabled so every media request stays on the configured edge.
                val http = OkHttpClient.Builder().followRedirects(false).followSslRedirects(false).build()
                // The bearer token goes on every request from this factory, which is why the
                // origin check below matters.
                val dataSource =
                    OkHttpDataSource.Factory(http).setDefaultRequestProperties(
                        mapOf("Authorization" to "Bearer $token"),
                    )
                // Every request is checked here, including playlist and segment URIs found after
                // playback starts, so a stream that points at another host fails instead of
                // loading.
                val dataSourceFactory =
                    ResolvingDataSource.Factory(dataSource) { spec ->
                        check(PlaybackPolicy.origin(spec.uri.toString()) == PlaybackPolicy.origin(config.edge_url)) {
                            "Media request must remain on this hotel's edge"
                        }
                        spec
                    }
                ExoPlayer.Builder(this)
                    .setMediaSourceFactory(DefaultMediaSourceFactory(dataSourceFactory))
                    .build()
                    .also {
                        it.setMediaItem(MediaItem.fromUri(channel.playback_url))
                        it.prepare()
                        it.playWhenReady = true
                    }
            }
        DisposableEffect(player) { playbackEffect(player, this@MainActivity, loading, error, this) }

        Box(
            Modifier.fillMaxSize().background(Color.Black),
            contentAlignment = Alignment.TopStart,
        ) {
            // The factory runs once per view; update rebinds the view when a new player replaces
            // the old one.
            AndroidView(
                factory = {
                    PlayerView(it).apply {
                        this.player = player
                        useController = true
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
                if (isLoading(loading)) {
                    Text("Starting local channel…")
                    LinearProgressIndicator()
                }
                // An empty message means no error, so Retry shows only after a failure.
                if (errorMessage(error).isNotEmpty()) {
                    Text(errorMessage(error), color = Color(0xFFFFD58B))
                    val retry = remember(error, loading, player) { { playbackRetry(player, error, loading) } }
                    LauncherCard(onClick = retry) { Text("Retry playback") }
                }
                LauncherCard(onClick = close) { Text("Back") }
            }
        }
    }

}
