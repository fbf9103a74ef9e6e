package com.syranix

import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {

    private fun lambda25(guideStatus: MutableState<String>, s: String) {
        guideStatus.value = s
    }

    // Reloads the device configuration in the background; falls back to the saved one when that fails.
    private fun refresh(
        scope: CoroutineScope,
        repository: DeviceRepository,
        busy: MutableState<Boolean>,
        config: MutableState<DeviceConfig>,
        playing: MutableState<Channel?>,
        status: MutableState<String>
    ) {
        scope.launch {
            lambda16(busy, true)
            try {
                // Only the repository call runs on IO; state writes stay on the scope's
                // dispatcher.
                val fresh = withContext(Dispatchers.IO) { repository.refresh() }
                lambda4(config, fresh)
                // Swaps the playing channel for the fresh copy with the same id, or clears it when
                // that id is gone.
                lambda10(playing, lambda9(playing)?.let { current -> fresh.channels.find { it.id == current.id } })
                lambda13(status, "")
            } catch (error: Exception) {
                lambda4(config, repository.cachedConfig())
                lambda13(status, error.message ?: "Management unavailable. Using saved hotel settings.")
            } finally {
                // In finally so busy is cleared even when the refresh fails.
                lambda16(busy, false)
            }
        }
    }
}
