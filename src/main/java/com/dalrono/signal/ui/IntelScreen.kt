/*
 * Shows what was learned about nearby radios, judging only devices heard in the last two hours by
 * the verdict cached for each one. Those devices are split into proven and clue-level lists, each
 * ranked, while the snapshot's flags and clusters are matched against the full device log by key.
 * Everything arrives as parameters, and every button or row reports back through the IntelActions
 * callbacks, so the screen keeps no state of its own beyond scroll positions. Section headers,
 * empty-state notes and rows are separate LazyColumn items, so each list can be empty or capped
 * independently.
 */
package com.dalrono.signal.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AssistChip
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalrono.signal.intel.Cluster
import com.dalrono.signal.intel.DeviceFlag
import com.dalrono.signal.intel.FollowSnapshot
import com.dalrono.signal.intel.IntelSnapshot
import com.dalrono.signal.intel.Level
import com.dalrono.signal.intel.Verdict
import com.dalrono.signal.intel.VerdictCache
import com.dalrono.signal.scan.AlertState
import com.dalrono.signal.scan.DeviceView
import com.dalrono.signal.scan.IntelPrefs
import com.dalrono.signal.scan.ScanAlerts

/**
 * User-facing wording of the bar between the two verdict levels; the lists below are split by
 * Verdict.level, not by this text.
 */
const val DETECTED_RULE = "DETECTED means the evidence is definitive for exactly what the label names: a Bluetooth SIG company ID or service UUID registered to one maker (proves the maker — \"Detected: Axon device\", not a model), a family-wide frame (ASTM Remote ID, IETF DULT tracker frame, SmartTag UUIDs), or a maker's documented default dashcam Wi-Fi name. POSSIBLE is a clue: IEEE MAC prefixes (shared across product lines), name patterns, shared finding networks. Flock radios, vehicle routers and trackers moving with you are always POSSIBLE."

// Only devices heard within this window (2 h) are shown.
const val INTEL_SESSION_MS = 7_200_000L

/**
 * nowMs is passed in rather than read here, so the session window and every "ago" label use the
 * same instant. follow defaults to the snapshot held by LocalFollow.
 */
@Composable
fun IntelScreen(
    devices: List<DeviceView>,
    intel: IntelSnapshot,
    prefs: IntelPrefs,
    nowMs: Long,
    actions: IntelActions,
    alerts: ScanAlerts = ScanAlerts(),
    follow: FollowSnapshot = LocalFollow.current.snap,
) {
    // Example: nowMs 10_000_000 gives a cutoff of 2_800_000; a device last seen at 2_800_000
    // stays, one at 2_799_999 drops out.
    val sessionCutoff = nowMs - INTEL_SESSION_MS
    val recent = devices.filter { it.d.lastSeen >= sessionCutoff }
    // Devices with no cached verdict are dropped. Rows are sorted by the highest verdict rank
    // first, and ties go to the device heard most recently.
    val detected = recent.mapNotNull { v ->
        val vd = VerdictCache.of(v.d) ?: return@mapNotNull null
        Pair(v, vd)
    }.filter { it.second.level == Level.DETECTED }
        .sortedWith(compareByDescending<Pair<DeviceView, Verdict>> { it.second.rank }.thenByDescending { it.first.d.lastSeen })
    // Built like the detected list, but keeps only POSSIBLE verdicts, so no device appears in both
    // lists.
    val possible = recent.mapNotNull { v ->
        val vd = VerdictCache.of(v.d) ?: return@mapNotNull null
        Pair(v, vd)
    }.filter { it.second.level == Level.POSSIBLE }
        .sortedWith(compareByDescending<Pair<DeviceView, Verdict>> { it.second.rank }.thenByDescending { it.first.d.lastSeen })
    // Built from every device, not only recent ones, so flags, clusters and follow entries can
    // still resolve devices older than the session window. If two devices share a key, associateBy
    // keeps the later one.
    val byKey = devices.associateBy { it.d.key }
    // Flags whose key matches no logged device are left out, and rows follow the flag map's
    // iteration order.
    val flagged = intel.flags.entries
        .mapNotNull { (key, flag) -> byKey[key]?.let { v -> Pair(v, flag) } }

    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().background(Tac.panel)
                .padding(horizontal = 12.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text("INTEL", color = Tac.green, fontFamily = Tac.mono, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Text(
                    "Product families · clusters · place baseline · last 2 h · on this phone only",
                    style = MonoSmall,
                )
            }
            TextButton(onClick = actions.onClose) { Text("CLOSE") }
        }
        Row(
            Modifier.horizontalScroll(rememberScrollState())
                .padding(horizontal = 8.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            AssistChip(onClick = actions.onDebrief, label = { Text("Debrief") })
            AssistChip(onClick = actions.onShareRadar, label = { Text("Share radar") })
            AssistChip(onClick = actions.onRefresh, label = { Text("Refresh") })
        }
        // Row keys get an f, d, p or c prefix, so one device key can appear in several sections
        // without breaking LazyColumn's rule that keys are unique.
        LazyColumn(Modifier.fillMaxSize()) {
            item {
                // The summary gets the full lists, not the capped ones shown below, so its counts
                // can exceed the rows displayed.
                IntelSummaryCard(detected, possible, intel, flagged)
            }
            // Place baseline with its switches.
            item { PlaceBaselineItem(intel, prefs, actions)(this) }
            item { TrackersItem(follow, byKey, actions)(this) }
            item { FlagsItem(flagged)(this) }
            if (flagged.isEmpty()) item {
                Empty("No device raised a local flag here. Flags start once this place is learned; mark your own gear as Mine in its details.")
            }
            // Each row carries its flags as badges, from LocalIntel.
            items(flagged.size, key = { "f" + flagged[it].first.d.key }) { i ->
                DeviceRowItem(flagged, nowMs, actions, alerts)(this, i)
            }
            item { DetectedItem(detected)(this) }
            if (detected.isEmpty()) item {
                Empty("No definitive proofs in this session.")
            }
            // At most 40 rows per level; watch marks the devices that a Watch rule matches.
            items(detected.take(40), key = { "d" + it.first.d.key }) { (v, vd) ->
                VerdictCard(v, vd, nowMs, actions, watch = v.decision.state == AlertState.WATCH)
            }
            item {
                Section("POSSIBLE · clues that stack up (${possible.size})")
            }
            if (possible.isEmpty()) item {
                Empty("Nothing weaker recorded. Name patterns, shared finding networks, CIDs of interest and MAC prefixes that fit the cameras holding them (e.g. Flock) show up here, all worth checking.")
            }
            items(possible.take(40), key = { "p" + it.first.d.key }) { (v, vd) ->
                VerdictCard(v, vd, nowMs, actions, watch = v.decision.state == AlertState.WATCH)
            }
            item {
                Section("CLUSTERS · records that appeared together")
            }
            if (intel.clusters.isEmpty()) item {
                Empty("No co-occurring groups yet. Cards with 2+ shared windows are grouped, likely the same device rotating identifiers, or just a crowded cafe.")
            }
            // Only the first 20 clusters are drawn; the rest are not listed or counted on this
            // screen.
            items(intel.clusters.take(20), key = { "c" + it.id }) { c ->
                ClusterCard(c, byKey, nowMs, actions.onSelect)
            }
            item {
                Text(
                    "Baseline = coarsened-place exposure profiles, local file only, never exported in a report. Clear it with Clear baseline above.",
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                    style = MonoSmall.copy(fontSize = 10.sp),
                )
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}

/** Counts of this session's verdicts and flags, and what DETECTED and POSSIBLE mean. */
@Composable
fun IntelSummaryCard(
    detected: List<Pair<DeviceView, Verdict>>,
    possible: List<Pair<DeviceView, Verdict>>,
    intel: IntelSnapshot,
    flagged: List<Pair<DeviceView, List<DeviceFlag>>>,
) {
    SectionCard("Summary", Modifier.padding(horizontal = 12.dp, vertical = 6.dp)) {
        Text(
            "${detected.size} detected · ${possible.size} possible · ${flagged.size} flagged · " +
                "${intel.clusters.size} clusters · ${intel.placesCount} places known",
            style = MonoBody,
        )
        Text(DETECTED_RULE, style = MonoSmall.copy(fontSize = 10.sp))
    }
}

/** The place-baseline switches and the clear button, under the baseline text. */
@Composable
fun ChipsContent(prefs: IntelPrefs, actions: IntelActions) {
    FilterChip(selected = prefs.baselineOn, onClick = { actions.onBaseline(!prefs.baselineOn) },
        label = { Text("Learn places", fontSize = 12.sp) })
    FilterChip(selected = prefs.useLocation, onClick = { actions.onLocation(!prefs.useLocation) },
        label = { Text("Use ~1 km cell", fontSize = 12.sp) })
    FilterChip(selected = prefs.rawAddresses, onClick = { actions.onRaw(!prefs.rawAddresses) },
        label = { Text("Raw addresses in debrief", fontSize = 12.sp) })
    AssistChip(onClick = actions.onClear, label = { Text("Clear baseline", fontSize = 12.sp) })
}

/** One device with its verdict: headline, family line and evidence. Tapping opens the device. */
@Composable
fun VerdictCard(v: DeviceView, vd: Verdict, nowMs: Long, actions: IntelActions, watch: Boolean = false) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp)
        .background(Tac.panel2).clickable(onClick = SelectDetectedAction(actions, v)).padding(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(v.title(), Modifier.weight(1f), color = Tac.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            if (watch) Badge("WATCH", Tac.red, true)
        }
        Badge(vd.badge, Tac.violet, filled = vd.level == Level.DETECTED)
        Text(vd.familyLine, style = MonoSmall.copy(color = Tac.violet))
        // Only the first three evidence lines are shown.
        vd.evidence.take(3).forEach { Text("• $it", style = MonoSmall.copy(fontSize = 10.sp)) }
        Text("${v.d.address} · ${v.d.lastRssi} dBm · last ${ago(v.d.lastSeen, nowMs)}", style = MonoSmall)
    }
}

/**
 * Green heading used between the sections of this screen.
 */
@Composable
internal fun Section(text: String) {
    Text(text, modifier = Modifier.padding(start = 12.dp, top = 10.dp, bottom = 2.dp),
        style = MonoSmall.copy(color = Tac.green))
}

/**
 * Plain note shown in place of a section's rows when that section has nothing to list.
 */
@Composable
internal fun Empty(text: String) {
    Text(text, modifier = Modifier.padding(horizontal = 12.dp, vertical = 2.dp), style = MonoSmall)
}

/**
 * Summarises one group of identifiers that were heard together, using the shared byKey map so
 * members resolve exactly as on the main list.
 */
@Composable
fun ClusterCard(c: Cluster, byKey: Map<String, DeviceView>, nowMs: Long, onSelect: (DeviceView) -> Unit) {
    // Member ids with no device in the log are dropped here and reported as a count further down.
    val members = c.members.mapNotNull { byKey[it] }
    // The family guess is the highest-ranked verdict among the resolved members; if none of them
    // has a verdict, the line reads "unknown".
    val family = members.mapNotNull { VerdictCache.of(it.d) }.maxByOrNull { it.rank }
    Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp)
        .background(Tac.panel2).padding(8.dp)) {
        Text("Cluster ${c.id} · ${c.members.size} identifiers", color = Tac.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Text(
            "Together in ${c.windows} windows · ${c.places} place(s) · first ${shortTime(c.firstSeen, nowMs)} · last ${ago(c.lastSeen, nowMs)}",
            style = MonoSmall,
        )
        Text(
            "Family guess: ${family?.headline ?: "unknown — no signature among members"}",
            style = MonoSmall.copy(color = Tac.violet),
        )
        // Lists up to eight resolved members; tapping one passes that device to onSelect.
        members.take(8).forEach { v ->
            val vd = VerdictCache.of(v.d)
            Text(
                "• ${v.title()}" + (vd?.let { " [${it.badge}]" } ?: ""),
                style = MonoSmall.copy(fontSize = 11.sp),
                modifier = Modifier.clickable { onSelect(v) }.padding(vertical = 2.dp),
            )
        }
        // Example: 5 member ids with 3 found in the log prints "+2 not in the current log".
        // Resolved members past the eighth are neither listed nor counted.
        if (c.members.size > members.size) Text(
            "+${c.members.size - members.size} not in the current log",
            style = MonoSmall.copy(fontSize = 10.sp),
        )
        // Only the first three evidence strings are shown.
        c.evidence.take(3).forEach { e -> Text(e, style = MonoSmall.copy(color = Tac.gray, fontSize = 10.sp)) }
        Text(
            "Heard together often; that doesn't mean they belong to the same person.",
            style = MonoSmall.copy(color = Tac.amber, fontSize = 10.sp),
        )
    }
}
