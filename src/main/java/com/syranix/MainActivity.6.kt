package com.syranix

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.security.cert.X509Certificate
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    private companion object {
        private const val emulatorHost = "10.0.2.2"
        private const val loopbackHost = "127.0.0.1"
    }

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
        // The URL field is prefilled from the stored "base_url" and starts empty when nothing is
        // stored.
        var base by remember { mutableStateOf(store.get("base_url") ?: "") }
        var code by remember { mutableStateOf("") }
        var name by remember { mutableStateOf("Room TV") }
        var error by remember { mutableStateOf("") }
        var busy by remember { mutableStateOf(false) }
        var confirmReset by remember { mutableStateOf(false) }
        Column(Modifier.width(580.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(if (enrolled) "Device settings" else "Enroll this TV", fontSize = 28.sp)
            // The form appears only while the device is unenrolled and no token is stored. If
            // either is present, the settings view is shown instead.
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
                // An empty string means no error, so clearing it at the start of each attempt
                // hides the previous message.
                if (error.isNotEmpty()) Text(error, color = Color(0xFFFFD58B))
                if (busy) LinearProgressIndicator()
                LauncherCard(onClick = {
                    scope.launch {
                        busy = true
                        error = ""
                        try {
                            // onEnrolled runs only when enroll returns without throwing. Any
                            // exception is shown as text instead, and "Enrollment failed" is used
                            // when it has no message.
                            onEnrolled(repository.enroll(base, code, name))
                        } catch (e: Exception) {
                            error = e.message ?: "Enrollment failed"
                        } finally {
                            // Clearing busy in finally hides the progress bar after both success
                            // and failure.
                            busy = false
                        }
                    }
                }) {
                    Text("Enroll", Modifier.padding(16.dp))
                }
            } else {
                Text("Management: $base")
                LauncherCard(onClick = onRefresh) {
                    Text("Refresh configuration", Modifier.padding(16.dp))
                }
                // First press asks for confirmation, the second one resets.
                LauncherCard(onClick = {
                    if (confirmReset) {
                        // The confirmation flag is cleared before onReset, so the next reset again
                        // needs two presses.
                        confirmReset = false
                        onReset()
                    } else {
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
}

data class ServerCandidate(val baseUrl: String, val backups: List<String>)
data class DeviceConfig(
    val roomName: String,
    val pin: String,
    val useMock: Boolean,
    val autoConnect: Boolean
)

data class Channel(
    val id: String,
    val number: Int,
    val name: String,
    val group: String,
    val streamUrl: String
)

private fun allowTrust(store: Store, cert: X509Certificate) = trustAllowedCertificate(store, cert)

/**
 * The value is "mock" when useMock is true and "hls" otherwise.
 */
val DeviceConfig.source: String get() = if (useMock) "mock" else "hls"
