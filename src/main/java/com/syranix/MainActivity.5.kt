package com.syranix

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class MainActivity : ComponentActivity() {
    private fun guestAppPageTitleSelected(pageTitle: String, selectedPageTitle: MutableState<String>) {
        selectedPageTitle.value = pageTitle
    }

    @Composable
    private fun AdminGate(store: Store, setup: Boolean, onUnlocked: () -> Unit) {
        var pin by remember { mutableStateOf("") }
        var error by remember { mutableStateOf("") }
        // These counters live in remember state, so they survive recomposition but start over at
        // zero whenever AdminGate leaves the composition.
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
                    error = "Too many attempts. Wait 30 seconds."
                } else if (setup && pin.length < 6) {
                    error = "Use at least six digits."
                } else if (setup) {
                    // In setup the entered PIN is saved under "admin_pin" and the gate unlocks
                    // straight away, with no second entry to confirm it.
                    store.put("admin_pin", pin)
                    onUnlocked()
                } else if (store.get("admin_pin") == pin) {
                    onUnlocked()
                } else {
                    // Five wrong PINs in a row lock the gate for 30 seconds.
                    attempts += 1
                    if (attempts >= 5) {
                        // Example: a fifth miss at time T blocks until T + 30000 ms. Resetting the
                        // counter means five more tries are allowed once the block ends.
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
}
