/*
 * Draws the locked state: a PIN field and Unlock button that pass the typed digits to onPin, plus
 * rows that stop a running recording or camera alerts while locked. The typed PIN lives here;
 * whether entry is allowed comes from LockUi's waitMs and busy, and any refusal text comes from
 * its message. The caller supplies recNow, so the elapsed time moves only as often as the caller
 * recomposes with a new value. The fingerprint or face button shows only when biometricOn is true,
 * and it stays clickable during a wait or a busy check.
 */
package com.dalrono.signal.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.dalrono.signal.alerts.AlertRun
import com.dalrono.signal.lock.PinPolicy
import com.dalrono.signal.rec.RecPhase
import com.dalrono.signal.rec.RecUi

/**
 * Shown instead of the app while it is locked. Nothing of the app is drawn behind it; only a
 * running recording and running camera alerts show here, each with its Stop, so they can be ended
 * without unlocking. PIN entry is off while [ui] carries a wait or a check is busy.
 */
@Composable
internal fun LockScreen(
    ui: LockUi,
    recUi: RecUi,
    recNow: Long,
    biometricOn: Boolean,
    onPin: (String) -> Unit,
    onBiometric: () -> Unit,
    onStopRecording: () -> Unit,
    camRun: AlertRun,
    onStopCamera: () -> Unit,
) {
    // rememberSaveable keeps the typed digits across recreation such as rotation; submit empties
    // them again.
    var pin by rememberSaveable { mutableStateOf("") }
    val waiting = ui.waitMs > 0
    // The Unlock button stays off while a wait runs, while a check is busy, or while fewer than
    // PinPolicy.MIN_LEN digits are typed.
    val canSubmit = !waiting && !ui.busy && pin.length >= PinPolicy.MIN_LEN
    // The Unlock button and the keyboard's Done action share this lambda. Done can fire while the
    // button is disabled, so canSubmit is checked again here. The field is emptied right after
    // onPin, whatever the check's outcome.
    val submit = { if (canSubmit) { onPin(pin); pin = "" } }
    Column(
        Modifier
            .fillMaxSize()
            .background(Tac.bg)
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(Icons.Filled.Lock, contentDescription = null, tint = Tac.green)
        Text("EZRADAR", color = Tac.green, style = MaterialTheme.typography.titleLarge)
        Text("Locked", style = MonoBody)

        // Recording keeps going while locked; the elapsed time follows the caller's clock.
        if (recUi.phase != RecPhase.IDLE) {
            // Whole seconds since the start, never below zero if recNow is earlier than startedAt.
            // For example, startedAt 10000 and recNow 135000 give 125 s, shown as 02:05. Minutes
            // are not capped at 59, so 3725 s shows as 62:05.
            val secs = ((recNow - recUi.startedAt) / 1000).coerceAtLeast(0)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // A null kind leaves an empty gap where the label would go.
                Text(
                    "● REC ${recUi.kind?.label ?: ""} ${"%02d:%02d".format(secs / 60, secs % 60)}",
                    color = Tac.red, style = MonoBody,
                )
                // Stop is disabled once the recorder is already stopping, so a second tap can't
                // reach onStopRecording.
                OutlinedButton(onClick = onStopRecording, enabled = recUi.phase != RecPhase.STOPPING) {
                    Icon(Icons.Filled.Stop, contentDescription = null)
                    Text(" Stop")
                }
            }
        }
        if (camRun.running) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // The alert count comes straight from camRun and updates only when a new AlertRun
                // arrives.
                Text("Camera alerts on · ${camRun.alerts} alerts", color = Tac.cyan, style = MonoBody)
                OutlinedButton(onClick = onStopCamera) {
                    Icon(Icons.Filled.Stop, contentDescription = null)
                    Text(" Stop")
                }
            }
        }

        // Any edit that holds a non-digit or goes over MAX_LEN is dropped whole, not trimmed. A
        // paste of "12 34" leaves the field unchanged.
        OutlinedTextField(
            value = pin,
            // Digits only, at most as many as a PIN may have.
            onValueChange = { v -> if (v.length <= PinPolicy.MAX_LEN && v.all { it in '0'..'9' }) pin = v },
            label = { Text("PIN") },
            singleLine = true,
            enabled = !waiting && !ui.busy,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword, imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { submit() }),
            modifier = Modifier.fillMaxWidth(),
        )
        Button(onClick = submit, enabled = canSubmit, modifier = Modifier.fillMaxWidth()) {
            Text(if (ui.busy) "Checking…" else "Unlock")
        }
        if (waiting) {
            // The wait is rounded up to whole seconds, so it never reads 0 s while waiting. For
            // example, 1500 ms shows 2 s, 1000 ms shows 1 s and 1 ms shows 1 s.
            Text("Try again in ${(ui.waitMs + 999) / 1000} s.", color = Tac.amber, style = MonoBody)
        }
        // An empty message shows no error line.
        if (ui.message.isNotEmpty()) {
            Text(ui.message, color = Tac.red, style = MonoBody)
        }
        if (biometricOn) {
            OutlinedButton(onClick = onBiometric) {
                Icon(Icons.Filled.Fingerprint, contentDescription = null)
                Text(" Use fingerprint or face")
            }
        }
    }
}
