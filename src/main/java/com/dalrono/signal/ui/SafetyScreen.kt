/*
 * Draws the safety overlay as one scrolling column with three sections: recording, app lock and
 * saved recordings. Everything shown comes from the parameters, and every tap leaves through a
 * SafetyActions callback. Apart from the scroll position, the only state kept here is the setup
 * form's picks in RecSetup and each row's delete confirmation in RecordingRow. The record section
 * switches on rec.phase: IDLE shows the quick-record summary or setup and one RecordButton per
 * kind, and any other phase shows the live recording. The elapsed clock is now minus
 * rec.startedAt, so it only advances when the caller recomposes with a new now.
 */
package com.dalrono.signal.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalrono.signal.rec.RecDefaults
import com.dalrono.signal.rec.RecKind
import com.dalrono.signal.rec.RecLimits
import com.dalrono.signal.rec.RecMeta
import com.dalrono.signal.rec.RecPhase
import com.dalrono.signal.rec.RecState
import com.dalrono.signal.rec.RecUi
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Safety overlay: record audio or video evidence, the quick-record defaults, the app lock and
 * the saved recordings. Every change goes through [actions].
 */
@Composable
fun SafetyScreen(state: SafetyState, rec: RecUi, recordings: List<RecMeta>, now: Long, actions: SafetyActions) {
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Safety", Modifier.weight(1f), color = Tac.green, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            TextButton(actions.onClose) { Text("✕") }
        }
        // Why the screen was opened, e.g. a quick record that couldn't start.
        if (state.notice.isNotEmpty()) Text(state.notice, color = Tac.amber, fontSize = 12.sp)

        SafetyHeader("Record")
        // Any phase other than IDLE, STOPPING included, replaces the start controls with the live
        // recording view.
        if (rec.phase == RecPhase.IDLE) {
            // When state.recSetup is set, the editable form replaces the summary. Without saved
            // defaults, the summary's button offers setup instead of Change.
            if (state.recSetup) RecSetup(state, actions) else {
                val d = state.recDefaults
                Text(
                    if (d == null) "Quick record is not set up yet."
                    else "Quick record: ${d.kind.label}" + if (d.lockAfter) ", then lock" else "",
                    style = MonoSmall,
                )
                TextButton(actions.onEditDefaults) { Text(if (d == null) "Set up quick record" else "Change") }
            }
            RecordButton("Record audio", RecKind.AUDIO, state, actions)
            RecordButton("Record video", RecKind.VIDEO, state, actions)
            // Integer division by RecLimits.MB drops the remainder, so free space under one MB
            // shows as 0 MB.
            Text("${state.freeBytes / RecLimits.MB} MB free", style = MonoSmall)
            if (!state.notificationsAllowed) Text(
                "Notifications are off, so the recording notification and its Stop button won't show. " +
                    "Stop from here or from the red banner.",
                color = Tac.amber, fontSize = 12.sp,
            )
            // The last start or stop result, e.g. "Saved …" or why recording failed.
            if (rec.message.isNotEmpty()) Text(rec.message, color = Tac.text, style = MonoSmall)
        } else {
            // While RECORDING, the label shows the time since startedAt; in any other phase it
            // shows the phase name in lower case. A null kind falls back to the audio label.
            Text(
                "${(rec.kind ?: RecKind.AUDIO).label} · ${if (rec.phase == RecPhase.RECORDING) recClock(now - rec.startedAt) else rec.phase.name.lowercase()}",
                color = Tac.red, fontWeight = FontWeight.Bold, style = MonoBody,
            )
            if (rec.fileName.isNotEmpty()) Text(rec.fileName, style = MonoSmall)
            // The preview is placed only for a video in RECORDING, so it leaves the screen and
            // VideoPreview disposes as soon as the phase moves to STOPPING.
            if (rec.kind == RecKind.VIDEO && rec.phase == RecPhase.RECORDING) VideoPreview()
            // The button is disabled during STOPPING, so onStop can't be sent again while the save
            // is under way.
            Button(
                onClick = actions.onStop,
                enabled = rec.phase != RecPhase.STOPPING,
                colors = ButtonDefaults.buttonColors(containerColor = Tac.red),
            ) { Text("Stop and save") }
        }

        SafetyHeader("App lock")
        Text(if (state.lockSet) "PIN lock is on." else "No PIN set. Set one to lock EzRadar.", style = MonoSmall)
        // With a PIN set, the row offers lock, change and remove. Without one, it offers only
        // setup. Each PIN button goes through onPin with its PinMode.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (state.lockSet) {
                Button(actions.onLockNow) { Text("Lock now") }
                OutlinedButton({ actions.onPin(PinMode.CHANGE) }) { Text("Change PIN") }
                OutlinedButton({ actions.onPin(PinMode.DISABLE) }) { Text("Remove") }
            } else Button({ actions.onPin(PinMode.SETUP) }) { Text("Set PIN") }
        }
        // These only act while a PIN exists.
        SafetySwitch("Lock when I leave the app", state.lockOnLeave, state.lockSet, actions.onLockOnLeave)
        SafetySwitch("Hide from recents and screenshots", state.hideRecents, state.lockSet, actions.onHideRecents)
        // The biometric switch needs both a PIN and biometricAvailable before it is enabled.
        SafetySwitch("Unlock with fingerprint or face", state.biometric,
            state.lockSet && state.biometricAvailable, actions.onBiometric)
        SafetySwitch("Lock 1.2 s after a recording starts", state.lockAfterRecStart, state.lockSet, actions.onLockAfterRec)

        SafetyHeader("Recordings (${recordings.size})")
        if (recordings.isEmpty()) Text("No recordings yet.", style = MonoSmall)
        // The rows aren't wrapped in key(), so each row's remembered confirm flag follows its
        // position in the list.
        recordings.forEach { m -> RecordingRow(m, rec, actions) }
    }
}

@Composable
private fun SafetyHeader(title: String) {
    Spacer(Modifier.height(12.dp))
    Text(title.uppercase(), color = Tac.green, fontSize = 12.sp, fontWeight = FontWeight.Bold,
        fontFamily = Tac.mono, letterSpacing = 2.sp)
    Spacer(Modifier.height(4.dp))
}

/**
 * A non-null block disables the button and shows its reason in place of the RecLimits description.
 * Video on a device without a camera is refused before RecLimits.startCheck is asked.
 */
@Composable
private fun RecordButton(label: String, kind: RecKind, state: SafetyState, actions: SafetyActions) {
    // Refused starts are explained here rather than only in a toast after the tap.
    val block = if (kind == RecKind.VIDEO && !state.hasCamera) "No camera on this device."
    else RecLimits.startCheck(kind, state.freeBytes)
    Button({ actions.onRecord(kind) }, Modifier.padding(top = 4.dp), enabled = block == null) { Text(label) }
    Text(block ?: RecLimits.describe(kind), color = if (block == null) Tac.gray else Tac.amber, fontSize = 11.sp)
}

@Composable
private fun SafetySwitch(label: String, checked: Boolean, enabled: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // Disabling only grays the label. The switch still shows the stored checked value, so an
        // option turned on earlier stays visibly on after the PIN is removed.
        Text(label, Modifier.weight(1f), color = if (enabled) Tac.text else Tac.gray, fontSize = 13.sp)
        Switch(checked = checked, onCheckedChange = onChange, enabled = enabled)
    }
}

/** Quick-record setup: the default kind and lock-after, saved alone or with a recording. */
@Composable
private fun RecSetup(state: SafetyState, actions: SafetyActions) {
    // remember has no key, so these start from the saved defaults once and don't follow later
    // changes to state while the form stays composed. Without defaults, kind starts as AUDIO and
    // lockAfter copies the general lock-after-recording switch.
    var kind by remember { mutableStateOf(state.recDefaults?.kind ?: RecKind.AUDIO) }
    var lockAfter by remember { mutableStateOf(state.recDefaults?.lockAfter ?: state.lockAfterRecStart) }
    Text("Pick what quick record captures. Saving also confirms you may record where you are.", style = MonoSmall)
    RecKind.entries.forEach { k ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Video can be picked only when state.hasCamera is set; audio is always selectable.
            RadioButton(selected = kind == k, onClick = { kind = k }, enabled = k == RecKind.AUDIO || state.hasCamera)
            Text(k.label, color = Tac.text)
        }
    }
    // This switch only edits the local lockAfter. Nothing is saved until one of the Save buttons
    // builds RecDefaults.
    SafetySwitch("Lock 1.2 s after a recording starts", lockAfter, state.lockSet) { lockAfter = it }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The Boolean tells onSaveDefaults whether to start recording right after saving: true
        // here, false for plain Save.
        Button({ actions.onSaveDefaults(RecDefaults(kind, lockAfter), true) }) { Text("Save and record") }
        OutlinedButton({ actions.onSaveDefaults(RecDefaults(kind, lockAfter), false) }) { Text("Save") }
        TextButton(actions.onCancelSetup) { Text("Cancel") }
    }
}

@Composable
private fun RecordingRow(m: RecMeta, rec: RecUi, actions: SafetyActions) {
    var confirm by remember { mutableStateOf(false) }
    // The formatter is remembered so it isn't rebuilt on each recomposition. It formats startedAt
    // in the device's default time zone.
    val stamp = remember { SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US) }
    Column(
        Modifier.fillMaxWidth().padding(vertical = 4.dp)
            .border(1.dp, Tac.grid, RoundedCornerShape(8.dp)).padding(8.dp),
    ) {
        Text(m.fileName, style = MonoBody)
        // Size is bytes divided by RecLimits.MB with the remainder dropped. Duration is formatted
        // by recClock.
        Text("${m.kind.label} · ${stamp.format(Date(m.startedAt))} · ${recClock(m.durationMs)} · " +
            "${m.bytes / RecLimits.MB} MB", style = MonoSmall)
        // Anything but a clean finish is flagged, with the recorder's reason.
        if (!m.trustworthy) Text("${m.state.name}: ${m.reason}", color = Tac.amber, fontSize = 11.sp)
        else if (m.reason.isNotEmpty()) Text(m.reason, style = MonoSmall)
        // The file being written right now can't be opened, shared or deleted yet.
        if (m.state != RecState.RECORDING || m.fileName != rec.fileName) Row {
            TextButton({ actions.onPlay(m) }) { Text("Play") }
            TextButton({ actions.onShare(m) }) { Text("Share") }
            TextButton({ confirm = true }) { Text("Delete", color = Tac.red) }
        }
    }
    // Both buttons clear confirm before anything else. Only the confirm button then calls
    // onDelete; dismissing outside the dialog just closes it.
    if (confirm) AlertDialog(
        onDismissRequest = { confirm = false },
        confirmButton = { TextButton({ confirm = false; actions.onDelete(m) }) { Text("Delete") } },
        dismissButton = { TextButton({ confirm = false }) { Text("Cancel") } },
        title = { Text("Delete recording?") },
        text = { Text("${m.fileName} and its notes will be removed from this phone.") },
    )
}
