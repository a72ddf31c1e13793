/*
 * Builds the detail view for one scanned device as Compose UI. DeviceDialog puts DeviceDetails in
 * a scrolling AlertDialog. DeviceDetails stacks the nickname editor, the radio facts,
 * IntelSection, FollowSection, the evidence block, the windowed RSSI history and the display and
 * rule chips. Every change is passed back through DeviceActions, so the caller owns the selected
 * history window (windowMs and onWindow) and the followed flag. The nickname editor's state is
 * kept per device key. The solo, isolate and rule chips run their action first and then call
 * onDismiss.
 */
package com.dalrono.signal.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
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

import com.dalrono.signal.data.RssiSample
import com.dalrono.signal.data.RuleAction
import com.dalrono.signal.data.RuleEntity
import com.dalrono.signal.data.RuleType
import com.dalrono.signal.intel.Family
import com.dalrono.signal.intel.RemoteId
import com.dalrono.signal.intel.VerdictCache
import com.dalrono.signal.scan.AlertPolicy
import com.dalrono.signal.scan.DeviceView
import com.dalrono.signal.scan.EvidenceBuilder
import com.dalrono.signal.scan.HistoryMath
import com.dalrono.signal.scan.HistoryPolicy
import com.dalrono.signal.scan.ScanAlerts
import com.dalrono.signal.scan.Trend
import com.dalrono.signal.scan.WifiUtil

/**
 * History window choices as (length in ms, chip label) pairs, in chip order; 10 * 60_000L is
 * 600,000 ms. The axis label under the sparkline also looks its text up here.
 */
val HistoryWindows = listOf(
    10 * 60_000L to "10 min",
    60 * 60_000L to "1 h",
    12 * 60 * 60_000L to "12 h",
)

// Shown when a verdict names or also matches the Flock family.
const val FLOCK_RADIO_NOTE =
    "Possible Flock radio (community-reported). Same label as the community-reported ALPR pins " +
    "on the Map: unconfirmed, never Detected, not enforcement. EzRadar heard a radio pattern " +
    "that researchers linked to Flock gear; it did not see a camera. Compare with Map › " +
    "Layers › Community ALPR near you."

/**
 * Detail sheet for one device: the collected-facts evidence block (IEEE vendor, its key, the
 * source, the optional BLE company ID, confidence) then the local RSSI trail.
 */
@Composable
fun DeviceDialog(
    v: DeviceView,
    now: Long,
    history: List<RssiSample>,
    windowMs: Long,
    followed: Boolean,
    onDismiss: () -> Unit,
    actions: DeviceActions,
    alerts: ScanAlerts = ScanAlerts(),
) {
    // Dismiss is the only button, and it runs the same callback as tapping outside. The body
    // scrolls because the details are taller than most screens.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Dismiss") } },
        title = { Text(v.title(), fontSize = 18.sp) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // alerts is passed by name because startEditing comes before it in the parameter
                // list and keeps its default of false here.
                DeviceDetails(v, now, history, windowMs, followed, onDismiss, actions, alerts = alerts)
            }
        },
    )
}

/**
 * One device's info: nickname, facts, product family, evidence block, the local RSSI trail with
 * its window chips, and the display / alert-rule actions. The caller owns the frame. The solo,
 * isolate and rule chips call [onDismiss] after acting.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun DeviceDetails(
    v: DeviceView,
    now: Long,
    history: List<RssiSample>,
    windowMs: Long,
    followed: Boolean,
    onDismiss: () -> Unit,
    actions: DeviceActions,
    // Opens with the nickname field already in edit mode.
    startEditing: Boolean = false,
    alerts: ScanAlerts = ScanAlerts(),
) {
    Column {
        val d = v.d
        // Evidence is rebuilt from the view and alert settings on every recomposition, so it
        // follows changes to v or alerts.
        val ev = EvidenceBuilder.of(v, alerts)
        // Nickname: the user's own free-text label, capped at 40 characters.
        var editingNickname by remember(d.key) { mutableStateOf(startEditing) }
        // Both remembers are keyed on d.key, so opening another device resets edit mode and the
        // draft, while recompositions of the same device keep what was typed.
        var nickDraft by remember(d.key) { mutableStateOf(v.nickname) }
        if (editingNickname) {
            // take(40) cuts any input, pasted text included, so pasting 50 characters keeps the
            // first 40.
            OutlinedTextField(
                value = nickDraft,
                onValueChange = { nickDraft = it.take(40) },
                label = { Text("Nickname") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            Row {
                // Save hands the draft to the caller as it is; nothing is trimmed here.
                TextButton(onClick = { actions.onNickname(nickDraft); editingNickname = false }) { Text("Save") }
                if (v.nickname.isNotEmpty()) {
                    // Clear is only offered when a nickname exists, and it saves an empty string.
                    TextButton(onClick = { actions.onNickname(""); nickDraft = ""; editingNickname = false }) { Text("Clear") }
                }
                // Cancel throws the draft away by reloading it from the saved nickname.
                TextButton(onClick = { nickDraft = v.nickname; editingNickname = false }) { Text("Cancel") }
            }
        } else {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = if (v.nickname.isNotEmpty()) "✎ Nickname: ${v.nickname}" else "No nickname",
                    style = MonoBody.copy(fontSize = 12.sp), modifier = Modifier.weight(1f),
                )
                TextButton(onClick = { editingNickname = true }) {
                    Text(if (v.nickname.isNotEmpty()) "Rename" else "Add nickname", fontSize = 12.sp)
                }
            }
        }
        // The radio type decides which labels and rows follow: Wi-Fi shows frequency and security,
        // BLE shows company ID, services and tracker.
        KV("Radio", if (v.isWifi) "Wi-Fi" else "BLE")
        KV(if (v.isWifi) "SSID (broadcast)" else "Name (broadcast)", d.name.ifEmpty { "—" })
        KV("Address", d.address)
        KV("Vendor (IEEE)", d.vendor.ifEmpty { "—" })
        KV("OUI prefix", d.ouiPrefix.ifEmpty { "—" })
        KV("Category", v.category.label, v.category.color())
        // The priority row appears only when the evidence marks a priority-list name match.
        if (ev.isPriority) {
            KV("Priority", "Yes — public-safety vendor list (name match only)", Tac.red)
        }
        KV("Alert decision", v.decision.state.label)
        KV("Randomized MAC", if (d.randomized) "yes (locally administered)" else "no")
        // Raw dBm values; a less negative number is the stronger signal.
        KV("RSSI now / best", "${d.lastRssi} / ${d.bestRssi} dBm")
        if (v.isWifi) {
            // WifiUtil.band maps the frequency in MHz to a band label.
            KV("Freq / channel", "${d.frequency} MHz · ch ${d.channel} · ${WifiUtil.band(d.frequency)}")
            KV("Security", d.security)
        } else {
            // A negative manufacturerId counts as "none" and shows a dash. Otherwise the ID is
            // printed as four hex digits, so 300 becomes "0x012C" followed by the manufacturer
            // name.
            KV(
                "Company ID",
                if (d.manufacturerId >= 0) "0x%04X %s".format(d.manufacturerId, d.manufacturerName)
                else "—",
            )
            KV("Service UUIDs", d.serviceUuids.ifEmpty { "—" })
            // A tracker label is highlighted in amber; an empty one reads "no" in the normal text
            // colour.
            KV("Possible tracker", if (d.tracker.isEmpty()) "no" else d.tracker,
                if (d.tracker.isNotEmpty()) Tac.amber else Tac.text)
        }
        KV("Seen", "×${d.seenCount}")
        KV("First seen", "${shortTime(d.firstSeen, now)}")
        KV("Last seen", "${shortTime(d.lastSeen, now)} (${ago(d.lastSeen, now)})")
        // Fleet / Priority devices stay on screen longer than ordinary ones (AlertPolicy.retained);
        // state the figure the scan is holding them for.
        if (AlertPolicy.retained(v)) {
            // Only the retention period from the alert settings is read here; the two-minute
            // figure for ordinary dots is fixed text.
            KV("On-screen retention", "${alerts.retentionMin} min for Fleet / Priority dots (ordinary dots drop off after 2 min)")
        }
        // IntelSection takes the Mine toggle from actions, while FollowSection gets only the
        // onFollowSafe callback.
        IntelSection(v, actions)
        FollowSection(v, actions.onFollowSafe)
        Spacer(Modifier.height(8.dp))
        Text("EVIDENCE  ·  vendor match, not identification", style = MonoSmall)
        KV("IEEE registry", ev.vendor.ifEmpty { "—" })
        KV("OUI prefix", ev.prefixDisplay)
        KV("Source", ev.source)
        KV("Priority list", ev.priorityNote)
        KV("Confidence", "${ev.confidence.label} — ${ev.confidenceWhy}")
        if (ev.bleCompany.isNotEmpty()) KV("BLE company ID", ev.bleCompany)
        if (ev.tracker.isNotEmpty()) KV("Advertisement pattern", ev.tracker, Tac.amber)
        // Amber marks a device that can raise alerts, gray one that cannot; alertWhy gives the
        // reason in both cases.
        KV("Alert-eligible?", ev.alertWhy,
            if (ev.alertEligible) Tac.amber else Tac.gray)
        Text(
            "This is a vendor / assignee-name match, not identification. It does not say who " +
            "operates the device, who is nearby, or that it is law enforcement or a fleet.",
            style = MonoSmall.copy(color = Tac.amber, fontSize = 10.sp),
        )
        // Local RSSI history for the selected window.
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("EZRADAR HISTORY", style = MonoSmall, modifier = Modifier.weight(1f))
            for ((ms, label) in HistoryWindows) {
                // A chip shows as selected only when windowMs equals one of the listed lengths
                // exactly. Tapping it asks the caller to change the window instead of keeping
                // local state.
                FilterChip(
                    selected = windowMs == ms,
                    onClick = { actions.onWindow(ms) },
                    label = { Text(label, fontSize = 11.sp) },
                    modifier = Modifier.padding(start = 4.dp),
                )
            }
        }
        // Keeps samples at or after the window start. With now = 1,000,000 and windowMs = 600,000,
        // a sample at 400,000 is kept and one at 399,999 is dropped.
        val windowed = history.filter { it.ts >= now - windowMs }
        // The explicit start and end bounds make the axis cover the whole window even when samples
        // are few. The gap threshold depends on whether the radio is Wi-Fi or BLE.
        RssiSparkline(
            windowed,
            now - windowMs,
            now,
            HistoryPolicy.gapMs(v.isWifi),
            Modifier
                .fillMaxWidth()
                .height(90.dp),
        )
        Row {
            // Uses the preset label if windowMs matches one, otherwise whole minutes. 3,600,000
            // gives "-1 h"; 300,000 matches none and gives "-5 min".
            Text(
                "-${HistoryWindows.firstOrNull { it.first == windowMs }?.second ?: "${windowMs / 60_000} min"}",
                style = MonoSmall, modifier = Modifier.weight(1f),
            )
            Text("now", style = MonoSmall)
        }
        // The summary covers only the windowed samples. With none, latest is null and no summary
        // or trend lines are drawn.
        val sum = HistoryMath.summarize(windowed, now)
        sum.latest?.let { latest ->
            val at = shortTime(latest.ts, now)
            Text(
                "Latest ${latest.rssi} dBm at $at · range ${sum.min}…${sum.max} dBm " +
                    "· ${sum.count} samples",
                style = MonoBody.copy(fontSize = 12.sp),
            )
            // Only STRONGER and WEAKER get a colour; every other trend is gray.
            val trendColor = when (sum.trend) {
                Trend.STRONGER -> Tac.green
                Trend.WEAKER -> Tac.amber
                else -> Tac.gray
            }
            // The signed dB change is shown only for STRONGER, WEAKER and STEADY trends. %+.1f
            // always prints a sign, so 3.0 gives " (+3.0 dB)" and -2.5 gives " (-2.5 dB)".
            val db = if (sum.trend == Trend.STRONGER || sum.trend == Trend.WEAKER ||
                sum.trend == Trend.STEADY) " (%+.1f dB)".format(sum.trendDb) else ""
            Text("Last 2 min: ${sum.trend.label}$db",
                style = MonoSmall.copy(color = trendColor))
        }
        // The if expression only adds the rotation sentence for a randomized address; otherwise it
        // adds an empty string.
        Text(
            "Fresh observations only (cached Wi-Fi repeats aren't recorded). Gaps = not " +
                "heard. History began with v0.3 and is kept 12 h. Signal level isn't a " +
                "reliable distance or direction." +
                if (d.randomized) " This address is randomized: when it rotates the device " +
                    "shows up as a new entry with its own history." else "",
            style = MonoSmall.copy(fontSize = 10.sp),
        )
        Spacer(Modifier.height(10.dp))
        Text("SHOW (display only, no alerts)", style = MonoSmall)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Follow toggles in place and leaves the dialog open, unlike the solo and isolate
            // chips that follow.
            FilterChip(
                selected = followed,
                onClick = actions.onFollowToggle,
                label = { Text(if (followed) "Following now" else "Follow this device") },
            )
            AssistChip(
                onClick = { actions.onSolo(); onDismiss() },
                label = { Text("Show only this device") },
            )
            // Band and channel isolation need a positive frequency, and channel isolation also
            // needs a positive channel, so Wi-Fi entries without these values offer fewer chips.
            if (v.isWifi && d.frequency > 0) {
                AssistChip(
                    onClick = { actions.onIsolateBand(); onDismiss() },
                    label = { Text("Isolate ${WifiUtil.band(d.frequency)} band") },
                )
                if (d.channel > 0) {
                    AssistChip(
                        onClick = { actions.onIsolateChannel(); onDismiss() },
                        label = { Text("Isolate channel ${d.channel}") },
                    )
                }
            }
        }
        Spacer(Modifier.height(10.dp))
        Text("ALERT RULES", style = MonoSmall)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Local helper shared by all four rule chips. It stores the enum names as strings,
            // labels the rule with the broadcast name or the vendor if the name is empty, then
            // closes the dialog.
            fun rule(type: RuleType, pattern: String, action: RuleAction) {
                actions.onRule(RuleEntity(
                    type = type.name,
                    value = pattern,
                    action = action.name,
                    label = d.name.ifEmpty { d.vendor },
                ))
                onDismiss()
            }
            // A MAC watch rule is always offered, using the full address as the pattern.
            AssistChip(
                onClick = { rule(RuleType.MAC, d.address, RuleAction.WATCH) },
                label = { Text("Track MAC") },
            )
            // Name-based rules are only offered when the device broadcasts a name to use as the
            // pattern.
            if (d.name.isNotEmpty()) {
                AssistChip(
                    onClick = { rule(RuleType.SSID_CONTAINS, d.name, RuleAction.WATCH) },
                    label = { Text("SSID contains") },
                )
                AssistChip(
                    onClick = { rule(RuleType.BLE_NAME, d.name, RuleAction.WATCH) },
                    label = { Text("Name contains") },
                )
            }
            // Ignore is keyed on the address and only mutes; it never notifies.
            AssistChip(
                onClick = { rule(RuleType.MAC, d.address, RuleAction.MUTE) },
                label = { Text("Ignore device") },
            )
        }
        // The randomized note only appears for locally administered addresses, where a MAC rule
        // may stop matching.
        if (d.randomized) {
            Text(
                "Randomized address: a MAC rule may stop matching when it rotates. Prefer SSID/name rules.",
                style = MonoSmall,
            )
        }
    }
}

/**
 * The product-family lens: the best family match (Detected is definitive for what it names,
 * Possible is a clue), its signature lines and notes, any decoded Remote ID, the local baseline
 * flags for this device, and a manual Mine mark.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun IntelSection(v: DeviceView, actions: DeviceActions) {
    val d = v.d
    // A null verdict means no signature matched, and the whole family block falls back to one
    // line.
    val verdict = VerdictCache.of(d)
    val intel = LocalIntel.current
    // Mine membership and baseline flags are both looked up by the device key in the LocalIntel
    // value given by the composition.
    val mine = d.key in intel.mine
    Spacer(Modifier.height(8.dp))
    Text("PRODUCT FAMILY  ·  Detected = definitive for what it names; Possible = a clue", style = MonoSmall)
    if (verdict == null) {
        Text("No product-family signature matched.", style = MonoBody.copy(fontSize = 12.sp))
    } else {
        Text(verdict.headline, fontSize = 15.sp, color = Tac.violet, fontWeight = FontWeight.Bold)
        Text(verdict.familyLine, style = MonoSmall.copy(color = Tac.violet))
        // One bullet per matched signature, in the order the verdict lists them.
        for (m in verdict.matches) Text("• ${m.line}", style = MonoSmall.copy(fontSize = 10.sp))
        // Distinct non-blank signature notes.
        for (note in verdict.matches.map { it.sig.note }.filter { it.isNotBlank() }.distinct()) {
            Text(note, style = MonoSmall.copy(color = Tac.gray, fontSize = 10.sp))
        }
        // Lists the other families that also matched, by label, after the main verdict.
        if (verdict.alsoPossible.isNotEmpty()) {
            Text(
                "Also matched: " + verdict.alsoPossible.joinToString { it.label },
                style = MonoSmall.copy(fontSize = 10.sp),
            )
        }
        // Decoded Remote ID broadcast, if any.
        RemoteId.decode(d.rid)?.let { KV("Remote ID", it.summary(), Tac.violet) }
        Text(
            "A maker or protocol match never says who carries the device or which agency, if any.",
            style = MonoSmall.copy(color = Tac.amber, fontSize = 10.sp),
        )
        // The extra radio note is shown when Family.FLOCK is the main family or is among the other
        // matches.
        if (verdict.family == Family.FLOCK || verdict.alsoPossible.contains(Family.FLOCK)) {
            Text(FLOCK_RADIO_NOTE, style = MonoSmall.copy(color = Tac.amber, fontSize = 10.sp))
        }
        // Vehicle router verdicts get their own caveat, which says this family is always Possible.
        if (verdict.family == Family.VEHICLE_ROUTER) {
            Text(
                "Vehicle router: always Possible. Patrol cars often carry these, but so do buses, " +
                    "ambulances, utility and delivery trucks and businesses. Never proof of a police vehicle.",
                style = MonoSmall.copy(color = Tac.amber, fontSize = 10.sp),
            )
        }
    }
    // Baseline flags for this device, if any fired.
    val flags = intel.flags[d.key].orEmpty()
    // The baseline section only appears when at least one flag fired for this key; each flag shows
    // its badge and the reason it fired.
    if (flags.isNotEmpty()) {
        Spacer(Modifier.height(4.dp))
        Text("BASELINE FLAGS", style = MonoSmall)
        for (f in flags) Text("${f.flag.badge}: ${f.why}",
            style = MonoSmall.copy(color = Tac.amber, fontSize = 11.sp),
        )
    }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Each tap sends the opposite of the current Mine state to the caller, and the label
        // changes to match.
        FilterChip(
            selected = mine,
            onClick = { actions.onMine(!mine) },
            label = { Text(if (mine) "Mine: removed from alerts" else "Mark as mine") },
        )
    }
}
