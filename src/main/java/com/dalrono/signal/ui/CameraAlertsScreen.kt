/*
 * Builds the camera-alerts settings screen, plus the small alert widgets that are shown outside
 * it. CameraAlertsScreen draws everything from the AlertRun and AlertSettings it is given and
 * keeps no settings state of its own. Each change goes out through an AlertActions callback,
 * usually as a copy of the settings with one field replaced. Its only local state is two nullable
 * CamGroup holders: a non-null value opens the community-confirm dialog or the tone picker, which
 * are drawn after the scrolling column. Both holders are also passed to CameraAlertsBlock.
 * TonePicker, PickRow, Chips and Block are shared building pieces, while AlertRunningStrip and
 * InAppAlertBanner stand alone for a running session and for one shown alert.
 */
package com.dalrono.signal.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalrono.signal.alerts.AlertPolicy
import com.dalrono.signal.alerts.AlertRun
import com.dalrono.signal.alerts.AlertSettings
import com.dalrono.signal.alerts.AlertText
import com.dalrono.signal.alerts.GateReason
import com.dalrono.signal.alerts.ShownAlert
import com.dalrono.signal.alerts.Tone
import com.dalrono.signal.map.CamGroup
import com.dalrono.signal.map.color

/** Accent colour of the alert controls. */
private val AlertBlue = Tac.cyan

/**
 * Full alert screen. Every setting change calls a.onSettings with a whole new AlertSettings built
 * from s, so the caller must feed the saved value back in as s for the change to show. The
 * problems list is matched to a.onFixProblem by position.
 */
@Composable
fun CameraAlertsScreen(
    run: AlertRun,
    s: AlertSettings,
    counts: Map<CamGroup, Int>,
    asOf: Map<String, String>,
    problems: List<String>,
    a: AlertActions,
) {
    // Kept as a MutableState object, not only a delegated var, so the same holder can be handed to
    // CameraAlertsBlock below while this function reads and writes it through confirmCommunity; a
    // non-null group shows the confirm dialog.
    val confirmState = remember { mutableStateOf<CamGroup?>(null) }
    var confirmCommunity by confirmState
    // Same pattern as confirmState: a non-null group opens the TonePicker for that category, and
    // setting it back to null closes the picker.
    val toneState = remember { mutableStateOf<CamGroup?>(null) }
    var toneGroup by toneState

    // Padding comes after verticalScroll, so the 12 dp inset scrolls with the content instead of
    // framing the viewport.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The weight pushes the Done button to the far end of the header row.
            Text("Camera alerts", Modifier.weight(1f),
                color = Tac.green, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            // Calls the same a.onClose as the outlined button at the bottom; the semantics block
            // gives screen readers a fuller label than the visible one.
            Button(
                onClick = a.onClose,
                colors = ButtonDefaults.buttonColors(
                    containerColor = Tac.panel2, contentColor = Tac.green),
                modifier = Modifier.heightIn(min = 48.dp).semantics {
                    contentDescription = "Done: close camera alerts and show the map"
                },
                content = doneButtonLabel,
            )
        }

        // ---------------- Status + the loud Stop button ----------------
        Box(
            Modifier.fillMaxWidth()
                .background(
                    if (run.running) AlertBlue.copy(alpha = 0.15f) else Tac.panel,
                    RoundedCornerShape(8.dp),
                )
                .border(
                    1.dp,
                    if (run.running) AlertBlue else Tac.grid,
                    RoundedCornerShape(8.dp),
                ).padding(12.dp),
        ) {
            Column {
                // While running, the status wording comes from AlertText.status given the gate and
                // whether any category is on; the colour turns amber whenever the gate is anything
                // other than GateReason.OK.
                Text(
                    if (run.running) "ON · ${AlertText.status(run.gate, s.anyOn())}"
                    else "OFF",
                    color = if (run.running)
                        (if (run.gate == GateReason.OK) AlertBlue else Tac.amber)
                    else Tac.gray,
                    fontSize = 16.sp, fontWeight = FontWeight.Bold,
                )
                // The session alert count and the current radius are shown only while running,
                // read from run and s.
                if (run.running) {
                    Text(
                        "${run.alerts} alert(s) this session · radius ${s.radiusM} m " +
                            "· stop any time here, in the notification, or on the EzRadar lock screen",
                        color = Tac.gray, fontSize = 12.sp,
                    )
                }
                // run.message is shown only while stopped, so a message set during a run stays
                // hidden until the run ends.
                if (run.message.isNotEmpty() && !run.running) {
                    Text(run.message, color = Tac.amber, fontSize = 12.sp)
                }
                Spacer(Modifier.height(8.dp))
                // Exactly one of Stop or Start is drawn. Start stays disabled until s.anyOn() is
                // true, so a run cannot be started with nothing to alert for.
                if (run.running) {
                    Button(
                        onClick = a.onStop,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Tac.red, contentColor = Tac.bg),
                        modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
                        content = stopAlertsButtonLabel,
                    )
                } else {
                    Button(
                        onClick = a.onStart,
                        enabled = s.anyOn(),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = AlertBlue, contentColor = Tac.bg),
                        modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
                        content = startAlertsButtonLabel,
                    )
                }
            }
        }

        // ---------------- "Before you start" block, only while stopped ----------------
        if (!run.running) {
            // The setup guidance is shown only while stopped and disappears as soon as a run
            // starts.
            Block("Before you start (set up while parked)", beforeYouStartContent)
        }

        // ---------------- Preflight problems, each with a fix ----------------
        problems.forEachIndexed { index, problem ->
            Row(
                Modifier.fillMaxWidth().padding(top = 8.dp)
                    .background(Tac.amber.copy(alpha = 0.15f), RoundedCornerShape(6.dp))
                    .padding(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weight lets long problem text wrap while keeping the Fix button at the row
                // end.
                Text(problem, Modifier.weight(1f), color = Tac.amber, fontSize = 12.sp)
                // Passes the position in problems, so the handler must read the same list order
                // that was drawn here.
                TextButton(onClick = { a.onFixProblem(index) }) { Text("Fix") }
            }
        }

        // ---------------- Shared alert distance ----------------
        Block("Alert distance (straight-line)") {
            // The chip labels come from the value: 1000 or more reads "1 km", anything else shows
            // metres, e.g. 250 → "250 m". A tap saves a copy of s with only radiusM changed.
            Chips(AlertSettings.RADII, s.radiusM,
                label = { if (it >= 1000) "1 km" else "$it m" },
                onSelect = { a.onSettings(s.copy(radiusM = it)) })
            // The accuracy figure follows the selected radius through AlertPolicy.maxAccuracyM and
            // is truncated by toInt, e.g. 37.9 → 37. The 10 s and 1.5× figures are fixed text.
            Text(
                "Needs GPS accuracy within ${AlertPolicy.maxAccuracyM(s.radiusM).toInt()} m " +
                    "and a fix under 10 s old. Re-alerts for the same pin only after you've " +
                    "clearly left (about 1.5× the alert distance) and the quiet time has passed.",
                color = Tac.gray, fontSize = 11.sp,
            )
            // The quiet-time chips below write cooldownMin in minutes.
            Text("Quiet time per camera", Modifier.padding(top = 6.dp),
                color = Tac.text, fontSize = 13.sp)
            // Same Chips pattern as the radius: the chip equal to s.cooldownMin is selected, and a
            // tap saves only that field.
            Chips(AlertSettings.COOLDOWNS, s.cooldownMin,
                label = { "$it min" },
                onSelect = { a.onSettings(s.copy(cooldownMin = it)) })
            Row(Modifier.fillMaxWidth().padding(top = 4.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Text("Mute all alert sounds (pop-ups only)", Modifier.weight(1f),
                    color = Tac.text, fontSize = 13.sp)
                // Muting only flips s.muted; the other settings are copied unchanged.
                Switch(
                    checked = s.muted,
                    onCheckedChange = { a.onSettings(s.copy(muted = it)) },
                )
            }
        }

        // ---------------- Categories (independent of map layers) ----------------
        Block("What to alert for (separate from map layers)") {
            // A new CameraAlertsBlock is built on each recomposition and its Content() is called
            // with it as receiver. The two holders passed in let it open the dialogs handled at
            // the end of this function.
            with(CameraAlertsBlock(asOf, s, counts, a, toneState, confirmState)) { Content() }
        }

        // ---------------- Per-camera overrides summary ----------------
        Block("Per-camera overrides") {
            // Both counts scan the same pins map, so one pin that is both off and has its own tone
            // is counted in each figure.
            Text(
                if (s.pins.isEmpty())
                    "None. On the map, tap a camera → \"Alert for this camera\" to pick a " +
                        "different tone or turn alerts off for that one camera."
                else "${s.pins.values.count { it.off }} camera(s) silenced, " +
                    "${s.pins.values.count { it.tone != null }} with their own tone. " +
                    "A per-camera tone only plays when that camera's category is on.",
                color = Tac.gray, fontSize = 12.sp,
            )
            if (s.pins.isNotEmpty()) {
                // Replaces pins with an empty map in one save, dropping every override at once.
                TextButton(onClick = { a.onSettings(s.copy(pins = emptyMap())) }) {
                    Text("Clear all overrides")
                }
            }
        }

        // ---------------- Done button + sound note ----------------
        OutlinedButton(
            onClick = a.onClose,
            modifier = Modifier.fillMaxWidth().padding(top = 10.dp).heightIn(min = 48.dp),
        ) {
            // The icon is decorative; the text next to it carries the meaning.
            Icon(Icons.Filled.Map, contentDescription = null)
            // Adds a note while running, because closing this screen calls onClose and does not
            // stop the run.
            Text("  Done · back to the map" + (if (run.running) " (alerts keep running)" else ""))
        }

        // Explains that system notification settings limit how alert sounds play.
        Text(
            "Sounds play through Android notifications: your notification volume, Do Not " +
                "Disturb and per-channel settings (Android Settings › Apps › EzRadar › " +
                "Notifications) always win. EzRadar never uses the alarm stream or draws " +
                "over other apps.",
            color = Tac.gray, fontSize = 11.sp,
            modifier = Modifier.padding(top = 10.dp),
        )
    }

    // Only "Enable anyway" writes settings. Adding group to the map replaces that category's entry
    // with on set to true. Dismissing or "Keep off" only clears the holder, so the category stays
    // off.
    confirmCommunity?.let { group ->
        AlertDialog(
            onDismissRequest = { confirmCommunity = null },
            title = { Text("Use community cameras for alerts?") },
            text = {
                Text(
                    "Community/HazCam pins are driver-submitted citizen reports, not verified " +
                        "traffic cameras — they may be outdated, out of service, or may have " +
                        "expired today. Treat alerts from them as helpful context only. " +
                        "(On the map these cams appear behind a tap — seeing them there is the " +
                        "first step; this opts in to alerts for them.)",
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    a.onSettings(s.copy(cats = s.cats +
                        (group to s.cat(group).copy(on = true))))
                    confirmCommunity = null
                }) { Text("Enable anyway") }
            },
            dismissButton = {
                TextButton(onClick = { confirmCommunity = null }) { Text("Keep off") }
            },
        )
    }

    // allowDefault is false here, so the picker shows no null row. onPick ignores a null anyway,
    // and any pick closes the picker by clearing toneGroup, while Test leaves it open.
    toneGroup?.let { group ->
        TonePicker(
            title = "Tone for ${group.label}",
            current = s.cat(group).tone,
            allowDefault = false,
            onPick = {
                if (it != null) a.onSettings(
                    s.copy(cats = s.cats +
                        (group to s.cat(group).copy(tone = it)))
                )
                toneGroup = null
            },
            onTest = a.onTest,
            onDismiss = { toneGroup = null },
        )
    }
}

/**
 * One alert category: on/off switch, camera count and tone. Turning a category on goes
 * through [onEnable] when it is given; otherwise the setting is saved directly.
 */
@Composable
internal fun CatRow(
    group: CamGroup,
    headline: String,
    subline: String,
    settings: AlertSettings,
    counts: Map<CamGroup, Int>,
    actions: AlertActions,
    onTone: (CamGroup) -> Unit,
    onEnable: ((CamGroup) -> Unit)? = null,
) {
    // settings.cat(group) supplies both the switch state and the tone for this row.
    val st = settings.cat(group)
    Column(Modifier.fillMaxWidth().padding(top = 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The 10 dp dot uses the group colour from color(group), the same helper imported from
            // the map package.
            Box(Modifier.size(10.dp).background(color(group), RoundedCornerShape(5.dp)))
            Column(Modifier.weight(1f).padding(start = 8.dp)) {
                // A group missing from counts shows 0, e.g. "Fixed (0)".
                Text("$headline (${counts[group] ?: 0})",
                    color = Tac.text, fontSize = 13.sp)
                Text(subline, color = Tac.gray, fontSize = 10.sp)
            }
            // Turning on with onEnable given only calls onEnable and saves nothing, leaving the
            // save to that callback. Turning off, or turning on without onEnable, saves straight
            // away by replacing this group's entry.
            Switch(
                checked = st.on,
                onCheckedChange = {
                    if (it && onEnable != null) onEnable(group)
                    else actions.onSettings(
                        settings.copy(cats = settings.cats + (group to st.copy(on = it)))
                    )
                },
            )
        }
        // The 18 dp indent equals the 10 dp dot plus the 8 dp gap, so the tone line sits under the
        // headline text.
        Row(Modifier.padding(start = 18.dp), verticalAlignment = Alignment.CenterVertically) {
            // Greyed while the category is off, but Change and Test still work.
            Text("Tone: ${st.tone.label}", Modifier.weight(1f),
                color = if (st.on) Tac.text else Tac.gray, fontSize = 12.sp)
            TextButton(onClick = { onTone(group) }) { Text("Change…") }
            // Test plays the category tone even when the category is switched off.
            TextButton(onClick = { actions.onTest(st.tone) }) { Text("Test") }
        }
    }
}

// ---------------------------------------------------------------------------
// Shared pickers + the in-run strip + the alert banner
// ---------------------------------------------------------------------------

@Composable
fun TonePicker(
    title: String,
    current: Tone?,
    allowDefault: Boolean,
    onPick: (Tone?) -> Unit,
    onTest: (Tone) -> Unit,
    onDismiss: () -> Unit,
    offSelected: Boolean = false,
    onOff: (() -> Unit)? = null,
) {
    // Picking a row only calls onPick and does not close the dialog by itself; closing happens
    // through onDismiss, either from Done, from an outside tap, or when the caller clears its own
    // state in onPick.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Done") } },
        title = { Text(title, fontSize = 16.sp) },
        text = {
            Column {
                // The default row is selected when current is null and no "off" choice is active.
                // It has no Test button because it names no single tone.
                if (allowDefault) {
                    PickRow("Category default", current == null && !offSelected,
                        onTest = null, onClick = { onPick(null) })
                }
                // One row for every Tone entry. While offSelected is true, no tone row shows as
                // selected, even if it equals current.
                Tone.entries.forEach { t ->
                    PickRow(t.label, current == t && !offSelected,
                        onTest = { onTest(t) }, onClick = { onPick(t) })
                }
                // The "off" row appears only when onOff is given, so callers without it get a
                // picker with tone choices only.
                if (onOff != null) {
                    PickRow("No alert for this camera", offSelected,
                        onTest = null, onClick = { onOff() })
                }
                Text(
                    "Test plays through Android's notification channel, at notification volume.",
                    color = Tac.gray, fontSize = 11.sp,
                )
            }
        },
    )
}

@Composable
private fun PickRow(label: String, selected: Boolean,
                    onTest: (() -> Unit)?, onClick: () -> Unit) {
    // The row and its radio button share onClick, so tapping anywhere on the row picks it.
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically) {
        RadioButton(selected = selected, onClick = onClick)
        Text(label, Modifier.weight(1f), fontSize = 14.sp)
        if (onTest != null) {
            TextButton(onClick = onTest) { Text("Test") }
        }
    }
}

@Composable
private fun <T> Chips(options: List<T>, selected: T, label: (T) -> String, onSelect: (T) -> Unit) {
    // A chip is selected by equality with selected; if no option matches, no chip is highlighted.
    Row(Modifier.padding(vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        options.forEach { o ->
            FilterChip(selected = o == selected, onClick = { onSelect(o) },
                label = { Text(label(o)) })
        }
    }
}

@Composable
private fun Block(title: String, content: @Composable ColumnScope.() -> Unit) {
    // Shared titled, bordered section; the inner 10 dp padding is applied after the border so the
    // content sits inside it.
    Column(
        Modifier.fillMaxWidth().padding(top = 12.dp)
            .border(1.dp, Tac.panel2, RoundedCornerShape(8.dp))
            .padding(10.dp),
    ) {
        Text(title, color = Tac.green, fontSize = 15.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(bottom = 4.dp))
        // content runs in this Column's scope, so callers can use ColumnScope modifiers.
        content()
    }
}

@Composable
internal fun Bullet(text: String) {
    // Removes every "**" marker before drawing, e.g. "**Park** first" → "• Park first".
    Text("• ${text.replace("**", "")}", color = Tac.text, fontSize = 12.sp,
        modifier = Modifier.padding(top = 3.dp))
}

/**
 * Strip shown while camera alerts are running, with a Stop button and an optional Hide button.
 * Draws nothing while alerts are off.
 */
@Composable
fun AlertRunningStrip(run: AlertRun, onStop: () -> Unit, onHide: (() -> Unit)?) {
    // Returns before emitting anything, so the strip takes no space while stopped.
    if (!run.running) return
    // Shares one text between the visible label and the semantics description below.
    val summary = "CAMERA ALERTS ON · ${run.gate.text}"
    Row(
        Modifier.fillMaxWidth().background(AlertBlue)
            .semantics {
                // Screen readers hear the status followed by a note that a Stop button is present.
                contentDescription = "$summary. Stop button available."
            }
            .padding(horizontal = 10.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(summary,
            Modifier.weight(1f), color = Tac.bg, fontWeight = FontWeight.Bold,
            fontSize = 12.sp, maxLines = 2)
        // Hide is drawn only when onHide is non-null.
        onHide?.let {
            TextButton(onClick = it,
                colors = ButtonDefaults.textButtonColors(contentColor = Tac.bg)) {
                Text("Hide")
            }
        }
        // Colours are inverted against the blue strip so Stop stands out.
        Button(
            onClick = onStop,
            colors = ButtonDefaults.buttonColors(
                containerColor = Tac.bg, contentColor = AlertBlue),
        ) { Text("STOP") }
    }
}

/**
 * Banner for one shown alert. Tapping it calls [onShow]; the close button calls [onDismiss].
 */
@Composable
fun InAppAlertBanner(a: ShownAlert, onShow: () -> Unit, onDismiss: () -> Unit) {
    // clickable comes after background and border but before the 10 dp padding, so the tappable
    // area includes the inner padding but not the outer 6 dp margin.
    Row(
        Modifier.fillMaxWidth().padding(6.dp)
            .background(Tac.panel2, RoundedCornerShape(10.dp))
            .border(2.dp, AlertBlue, RoundedCornerShape(10.dp))
            .clickable(onClick = onShow)
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Shows a crossed-out bell for a silent alert and an active bell otherwise.
        Icon(
            if (a.silent) Icons.Filled.NotificationsOff else Icons.Filled.NotificationsActive,
            contentDescription = null, tint = AlertBlue,
        )
        Column(Modifier.weight(1f).padding(start = 8.dp)) {
            Text(a.title, color = Tac.text, fontWeight = FontWeight.Bold, fontSize = 14.sp)
            // The body text is cut at three lines to keep the banner short.
            Text(a.text, color = Tac.gray, fontSize = 11.sp, maxLines = 3)
        }
        // The close button takes its own tap, so closing calls onDismiss and not onShow.
        IconButton(onClick = onDismiss) {
            Icon(Icons.Filled.Close, contentDescription = "Close alert")
        }
    }
}
