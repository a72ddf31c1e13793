/*
 * Builds the device list screen: listBase drops devices outside a per-device recency window,
 * applyList then runs applyFilter with the follow set and sorts by the chosen SortBy, and
 * ListScreen draws the result. ListScreen holds no list state of its own apart from its scroll
 * positions. Sort, recency, filter, follow and Safe Mode settings arrive as parameters, and each
 * chip sends back a changed copy through onUi, onFilter, onFollow or onAlerts. The composable uses
 * two lists: the windowed but unfiltered base goes to FilterBar, and the fully filtered and sorted
 * rows go to the LazyColumn.
 */
package com.dalrono.signal.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AssistChip
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalrono.signal.data.RssiSample
import com.dalrono.signal.scan.AlertPolicy
import com.dalrono.signal.scan.DeviceView
import com.dalrono.signal.scan.ScanAlerts

/**
 * Returns the input list unchanged unless the recency window applies, so with recentOnly off every
 * logged device reaches the view filter.
 */
internal fun listBase(
    devices: List<DeviceView>,
    ui: ListUi,
    now: Long,
    f: ViewFilter,
    alerts: ScanAlerts = ScanAlerts(),
): List<DeviceView> {
    var list = devices
    // Follow mode keeps tracked devices visible regardless of age, so the
    // recent-only window is skipped while it is on.
    if (ui.recentOnly && !f.followedOnly) {
        // Per-device live window from AlertPolicy, never shorter than 5 min.
        list = list.filter {
            // The comparison is strict, so a device whose age equals the threshold is dropped. For
            // example, a device last seen 400000 ms ago stays only if the larger of the two
            // thresholds is above 400000.
            now - it.d.lastSeen < maxOf(AlertPolicy.LIST_RECENT_MS, AlertPolicy.liveMs(it, alerts))
        }
    }
    return list
}

/**
 * Applies the list visibility window, then the view filter, then the
 * selected sort order.
 */
internal fun applyList(
    devices: List<DeviceView>,
    ui: ListUi,
    now: Long,
    f: ViewFilter = ViewFilter(),
    follow: Set<String> = emptySet(),
    alerts: ScanAlerts = ScanAlerts(),
): List<DeviceView> {
    // The window runs before the view filter, so a filter can only narrow what the window already
    // kept.
    val base = listBase(devices, ui, now, f, alerts)
    val list = applyFilter(base, f, follow)
    // Kotlin's sortedBy and sortedWith are stable, so devices that tie keep the order that
    // applyFilter produced.
    return when (ui.sort) {
        // Higher RSSI comes first, so -40 sorts ahead of -80.
        SortBy.RSSI -> list.sortedByDescending { it.d.lastRssi }
        SortBy.LAST_SEEN -> list.sortedByDescending { it.d.lastSeen }
        // Vendor names are compared in lowercase so case does not matter, and an empty vendor is
        // mapped to a high character so unnamed devices fall after named ones. Within one vendor,
        // the stronger signal comes first.
        SortBy.VENDOR -> list.sortedWith(
            compareBy<DeviceView> { it.d.vendor.ifEmpty { "\uffff" }.lowercase() }
                .thenByDescending { it.d.lastRssi },
        )
        // Categories follow their enum declaration order, with the stronger signal first within a
        // category.
        SortBy.CATEGORY -> list.sortedWith(
            compareBy<DeviceView> { it.category.ordinal }
                .thenByDescending { it.d.lastRssi },
        )
    }
}

/** Device list with sort, export and Safe Mode controls, the filter bar and the device rows. */
@Composable
fun ListScreen(
    devices: List<DeviceView>,
    now: Long,
    status: String,
    ui: ListUi,
    onUi: (ListUi) -> Unit,
    onSelect: (DeviceView) -> Unit,
    onCsv: () -> Unit,
    onJson: () -> Unit,
    onDebrief: () -> Unit,
    filter: ViewFilter = ViewFilter(),
    follow: Set<String> = emptySet(),
    onFilter: (ViewFilter) -> Unit = {},
    onFollow: (Set<String>) -> Unit = {},
    recent: Map<String, List<RssiSample>> = emptyMap(),
    alerts: ScanAlerts = ScanAlerts(),
    onAlerts: (ScanAlerts) -> Unit = {},
    onOpenSettings: () -> Unit = {},
) {
    // base is kept separate from rows so FilterBar can count devices before the view filter.
    // listBase therefore runs twice on each recomposition.
    val base = listBase(devices, ui, now, filter, alerts)
    val rows = applyList(devices, ui, now, filter, follow, alerts)
    Column(Modifier.fillMaxSize()) {
        Text(
            status,
            style = MonoSmall,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
        )
        // Each chip row remembers its own horizontal scroll position.
        Row(
            Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("SORT", style = MonoSmall)
            // One chip per SortBy entry.
            SortBy.entries.forEach { s ->
                FilterChip(
                    selected = ui.sort == s,
                    onClick = { onUi(ui.copy(sort = s)) },
                    label = { Text(s.label, fontSize = 12.sp) },
                )
            }
        }
        Row(
            Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // While this chip is disabled it keeps its selected state, so the window applies again
            // once follow mode is turned off.
            FilterChip(
                selected = ui.recentOnly,
                onClick = { onUi(ui.copy(recentOnly = !ui.recentOnly)) },
                label = { Text("Last 5 min", fontSize = 12.sp) },
                enabled = !filter.followedOnly, // follow mode bypasses the recency window
            )
            Spacer(Modifier.width(8.dp))
            AssistChip(onClick = onCsv, label = { Text("CSV", fontSize = 12.sp) })
            AssistChip(onClick = onJson, label = { Text("JSON", fontSize = 12.sp) })
            AssistChip(onClick = onDebrief, label = { Text("Debrief", fontSize = 12.sp) })
            AssistChip(onClick = onOpenSettings, label = { Text("More…", fontSize = 12.sp) })
            // Safe Mode: when on, exports redact identifiers and nicknames.
            FilterChip(
                selected = alerts.safeMode,
                onClick = { onAlerts(alerts.copy(safeMode = !alerts.safeMode)) },
                label = {
                    Text(
                        if (alerts.safeMode) "SAFE MODE ON" else "Safe Mode",
                        fontSize = 12.sp,
                    )
                },
            )
        }
        // The banner appears only while Safe Mode is on.
        if (alerts.safeMode) {
            Text(
                "SAFE MODE is on: CSV, JSON and Debrief redact addresses, SSIDs/names " +
                    "and nicknames. The live list is unchanged.",
                style = MonoSmall.copy(color = Tac.amber),
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 2.dp),
            )
        }
        // FilterBar receives the windowed list, the full list and the count of shown rows.
        FilterBar(
            base, devices, rows.size, now, filter, follow, onFilter, onFollow,
            alerts = alerts,
        )
        // The count is of every logged device, not of the filtered rows.
        Text(
            "${devices.size} logged · BLE random addresses rotate (often every ~15 min), so one device may appear many times.",
            style = MonoSmall,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 2.dp),
        )
        HorizontalDivider(color = Tac.grid)
        // The filter message is shown only when the filter is what hides everything. If the
        // recency window already left nothing, the scanning hint is shown instead.
        if (rows.isEmpty()) {
            Text(
                if (filter.active && base.isNotEmpty()) "Nothing matches the current filter. Tap Show all."
                else "Nothing yet. Start scanning (▶ in the top bar). Wi-Fi results need Location services ON.",
                style = MonoBody,
                modifier = Modifier.padding(16.dp),
            )
        }
        // The LazyColumn is still composed when rows is empty and then simply shows no items.
        LazyColumn(Modifier.fillMaxSize()) {
            // Stable key per device.
            items(rows, key = { it.d.key }) { dv ->
                val followed = dv.d.key in follow
                // Tapping follow sends a new set with this key added or removed. A device with no
                // recent samples gets an empty list.
                DeviceRow(dv, now, { onSelect(dv) }, followed, { onFollow(if (followed) follow - dv.d.key else follow + dv.d.key) }, recent[dv.d.key] ?: emptyList(), alerts = alerts)
                HorizontalDivider(color = Tac.grid.copy(alpha = 0.5f))
            }
        }
    }
}
