/*
 * Collects the PIN fields for SETUP, CHANGE or DISABLE and passes all three strings to onSubmit. A
 * field the mode hides is never edited, so it is sent as "". A non-null result is kept as the
 * error and shown under the fields. A null result closes the dialog. The values use remember, not
 * rememberSaveable, so they are lost if the activity is recreated.
 */
package com.dalrono.signal.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.dalrono.signal.lock.PinPolicy

/**
 * Set, change or remove the PIN. [onSubmit] gets (current, new, confirm), with "" for the fields
 * [mode] doesn't show, and returns the reason it refused or null; null closes the dialog through
 * [onDismiss], a reason stays on it.
 */
@Composable
fun PinDialog(
    mode: PinMode,
    onSubmit: (String, String, String) -> String?,
    onDismiss: () -> Unit,
) {
    var current by remember { mutableStateOf("") }
    var new by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    // Holds the last refusal. Typing does not clear it; it stays until a later submit returns a
    // different reason or the dialog closes.
    var error by remember { mutableStateOf("") }
    // The when covers all three modes with no else branch, so a new PinMode fails to compile here
    // until it gets a title.
    val (title, action) = when (mode) {
        PinMode.SETUP -> "Set a PIN" to "Set"
        PinMode.CHANGE -> "Change PIN" to "Change"
        PinMode.DISABLE -> "Remove PIN" to "Remove"
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The current PIN is asked for when changing and when removing, not when setting
                // one.
                if (mode != PinMode.SETUP) PinField("Current PIN", current) { current = it }
                // New and repeat fields show only for SETUP and CHANGE, so DISABLE submits them as
                // "".
                if (mode != PinMode.DISABLE) {
                    PinField("New PIN", new) { new = it }
                    PinField("Repeat new PIN", confirm) { confirm = it }
                    Text(
                        "${PinPolicy.MIN_LEN}–${PinPolicy.MAX_LEN} digits, not one repeated digit, not a run like 123456.",
                        style = MonoSmall,
                    )
                }
                if (mode == PinMode.DISABLE) {
                    Text("The app will open without a PIN.", style = MonoSmall)
                }
                if (error.isNotEmpty()) Text(error, color = Tac.red, style = MonoBody)
            }
        },
        confirmButton = {
            TextButton(onClick = {
                onSubmit(current, new, confirm)?.let { error = it } ?: onDismiss()
            }) { Text(action) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

/**
 * Uses the same filter as the lock screen: an edit with a non-digit or more than MAX_LEN
 * characters is dropped whole.
 */
@Composable
private fun PinField(label: String, value: String, onChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = { v -> if (v.length <= PinPolicy.MAX_LEN && v.all { it in '0'..'9' }) onChange(v) },
        label = { Text(label) },
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
    )
}
