/*
 * Draws the device list's filter bar and its dialog, where display filters and the followed-device
 * set are edited. Nothing here stores state: every change goes out through onFilter with a copied
 * or fresh ViewFilter, or through onFollow with a new key set, and the caller passes the new
 * values back in. Chip rows take the filtered base list, while follow status is worked out from
 * the full list, so a followed device still counts when filters hide it. FilterBar holds only
 * whether the dialog is open, and FilterDialog nests FollowEditor below the filter sections.
 */
package com.dalrono.signal.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalrono.signal.scan.DeviceView
import com.dalrono.signal.scan.ScanAlerts

/**
 * Display-only filter bar. Scanning, the log and alerts keep running for every device:
 * a filter only narrows what is shown.
 */
@Composable
fun FilterBar(
    base: List<DeviceView>,
    all: List<DeviceView>, // used for follow-status lookups
    shown: Int,
    now: Long,
    filter: ViewFilter,
    follow: Set<String>,
    onFilter: (ViewFilter) -> Unit,
    onFollow: (Set<String>) -> Unit,
    openDialog: Boolean = false,
    alerts: ScanAlerts = ScanAlerts(),
) {
    // Seeded from openDialog only on first composition: remember has no key, so a later change to
    // openDialog does not reopen or close the dialog.
    var show by remember { mutableStateOf(openDialog) }
    // Built from all rather than base, so stale and missing counts ignore the radio, band and
    // family filters.
    val st = followStatus(follow, all, now, alerts)

    Row(
        modifier = Modifier
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Narrowed when any radio is off, Wi-Fi is narrowed, or a family is picked.
        val narrowed = !(filter.wifi && filter.ble && !filter.wifiNarrowed && filter.families.isEmpty())
        // Tapping only opens the dialog, and the bullet marks a narrowed view: with Wi-Fi on and
        // BLE off, narrowed is true and the label reads "Filter •".
        FilterChip(
            selected = narrowed,
            onClick = { show = true },
            label = { Text(if (narrowed) "Filter •" else "Filter", fontSize = 12.sp) },
            leadingIcon = { Icon(Icons.Filled.Search, null, Modifier.size(16.dp)) },
        )
        // Flips followedOnly on a copy and leaves every other filter field as it was. The star is
        // grey whenever the follow set is empty, even if the chip is still on.
        FilterChip(
            selected = filter.followedOnly,
            // Disabled while nothing is followed, unless it is already on.
            enabled = follow.isNotEmpty() || filter.followedOnly,
            onClick = { onFilter(filter.copy(followedOnly = !filter.followedOnly)) },
            label = { Text("Followed only (${follow.size})", fontSize = 12.sp) },
            leadingIcon = {
                Icon(
                    Icons.Filled.Star,
                    null,
                    modifier = Modifier.size(16.dp),
                    tint = if (follow.isNotEmpty()) Tac.amber else Tac.gray,
                )
            },
        )
        // Resets to a default ViewFilter, which also turns followedOnly off, but leaves the follow
        // set untouched.
        if (filter.active) {
            TextButton(onClick = { onFilter(ViewFilter()) }) { Text("Clear", fontSize = 12.sp) }
        }
    }

    // Count line, plus follow-status notes while "Followed only" is on.
    val summary = buildList {
        // shown comes from the caller, so this line assumes it was counted from base after
        // filtering: with 40 base rows and 12 left it reads "Showing 12 of 40".
        add("Showing $shown of ${base.size}")
        add(filter.describe())
        // Stale and missing notes appear only while Followed only is on, because only then can
        // they explain rows that seem to be absent.
        if (filter.followedOnly && st.stale.isNotEmpty()) add("${st.stale.size} followed not heard recently")
        if (filter.followedOnly && st.missing.isNotEmpty()) add("${st.missing.size} followed no longer in log")
    }.joinToString(" · ")
    // Turns amber when any filter is active. Two lines with ellipsis keep a long joined summary
    // from pushing the list down.
    Text(
        summary,
        style = MonoSmall.copy(color = if (filter.active) Tac.amber else Tac.gray),
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
        modifier = Modifier.padding(horizontal = 12.dp),
    )

    // The dialog stays up until its onDismiss callback sets show back to false, which is the only
    // place that happens.
    if (show) {
        FilterDialog(
            base = base,
            all = all,
            now = now,
            filter = filter,
            follow = follow,
            onFilter = onFilter,
            onFollow = onFollow,
            alerts = alerts,
            onDismiss = { show = false },
        )
    }
}

/**
 * Lays out every filter section in one scrolling column. Each chip group works out its own choices
 * from base and reports changes through onFilter.
 */
@Composable
fun FilterDialog(
    base: List<DeviceView>,
    all: List<DeviceView>,
    now: Long,
    filter: ViewFilter,
    follow: Set<String>,
    onFilter: (ViewFilter) -> Unit,
    onFollow: (Set<String>) -> Unit,
    alerts: ScanAlerts = ScanAlerts(),
    onDismiss: () -> Unit,
) {
    // Done and an outside tap both just close the dialog. Clear filters resets the filter but
    // keeps the dialog open and the follow set as it is.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Done") } },
        dismissButton = { TextButton(onClick = { onFilter(ViewFilter()) }) { Text("Clear filters") } },
        title = { Text("View filter") },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(6.dp),
                modifier = Modifier.verticalScroll(rememberScrollState()),
            ) {
                Text(
                    "Display only. Scanning, the log and alerts keep running for everything.",
                    style = MonoSmall,
                )

                Text("RADIO", style = MonoSmall)
                // RadioChips takes filter and onFilter ahead of base, unlike the band and family
                // groups.
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { RadioChips(filter, onFilter, base) }

                Text("WI-FI BAND  (none picked = all; BLE has no Wi-Fi band)", style = MonoSmall)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { BandChips(base, filter, onFilter) }

                Text("PRODUCT FAMILY  (none picked = all; Flock and vehicle routers are always Possible)", style = MonoSmall)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { FamilyChips(base, filter, onFilter) }

                // Channels follow the picked bands; offered only while Wi-Fi rows are on.
                val chans = channelCounts(base, filter.bands)
                // With Wi-Fi rows turned off, or no channels in the picked bands, the whole
                // channel section is left out.
                if (filter.wifi && chans.isNotEmpty()) {
                    Text("WI-FI CHANNEL", style = MonoSmall)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        ChannelChips(filter, onFilter, chans)
                    }
                }

                HorizontalDivider(color = Tac.grid)

                // Gets the full list, so followed devices hidden by the filters above can still be
                // listed and removed.
                FollowEditor(
                    all = all,
                    now = now,
                    follow = follow,
                    filter = filter,
                    onFilter = onFilter,
                    onFollow = onFollow,
                    alerts = alerts,
                )
            }
        },
    )
}

/**
 * Lists followed keys in three groups: heard recently, heard earlier and now stale, and gone from
 * the log. Each row has a star that unfollows it.
 */
@Composable
private fun FollowEditor(
    all: List<DeviceView>,
    now: Long,
    follow: Set<String>,
    filter: ViewFilter,
    onFilter: (ViewFilter) -> Unit,
    onFollow: (Set<String>) -> Unit,
    alerts: ScanAlerts = ScanAlerts(),
) {
    val st = followStatus(follow, all, now, alerts)

    // Each row's star sends follow minus its key. A key that is already absent leaves the set
    // unchanged.
    @Composable
    fun line(key: String, title: String, subtitle: String, color: Color) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(title, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(subtitle, style = MonoSmall.copy(color = color), maxLines = 1)
            }
            IconButton(onClick = { onFollow(follow - key) }, modifier = Modifier.size(36.dp)) {
                Icon(Icons.Filled.Star, "Remove from followed devices", tint = Tac.amber)
            }
        }
    }

    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("FOLLOWED (${follow.size})", style = MonoSmall, modifier = Modifier.weight(1f))
        if (follow.isNotEmpty()) {
            // Also turns Followed only off, so the flag is not left on with an empty set. Once the
            // set is empty, the bar's chip can only be enabled while the flag is on.
            TextButton(onClick = { onFollow(emptySet()); onFilter(filter.copy(followedOnly = false)) }) {
                Text("Clear all", fontSize = 12.sp)
            }
        }
    }
    if (follow.isEmpty()) {
        Text("Tap ☆ on a row, or Follow / Show only this in a device's details.", style = MonoSmall)
    }
    Text(
        "Follow only changes what's shown. It never creates an alert: use Watch for that.",
        style = MonoSmall,
    )

    // Live rows show the latest RSSI in green. Stale rows show the time since they were last seen,
    // in amber.
    st.live.forEach { view ->
        line(
            view.d.key,
            view.title(),
            (if (view.isWifi) "Wi-Fi" else "BLE") + " ${view.d.address} · ${view.d.lastRssi} dBm now",
            Tac.green,
        )
    }
    st.stale.forEach { view ->
        line(
            view.d.key,
            view.title(),
            (if (view.isWifi) "Wi-Fi" else "BLE") + " ${view.d.address} · not heard " + ago(view.d.lastSeen, now),
            Tac.amber,
        )
    }
    // Only the bare key is left, so the title is rebuilt from it: text after the first colon is
    // split into pairs, so "x:aabbcc" shows as "aa:bb:cc". A key with no colon is paired whole.
    st.missing.forEach { key ->
        line(
            key,
            key.substringAfter(':').chunked(2).joinToString(":"),
            "no longer in the log",
            Tac.gray,
        )
    }
}

// The dialog's chip groups. Each chip shows how many rows of base it covers and hands a changed
// copy of the filter to onFilter.

/** Wi-Fi and BLE type chips; at least one type always stays on. */
@Composable
fun RadioChips(filter: ViewFilter, onFilter: (ViewFilter) -> Unit, base: List<DeviceView>) {
    val wifi = base.count { it.isWifi }
    FilterChip(selected = filter.wifi, onClick = { onFilter(filter.toggleWifi()) },
        label = { Text("Wi-Fi ($wifi)", fontSize = 12.sp) })
    FilterChip(selected = filter.ble, onClick = { onFilter(filter.toggleBle()) },
        label = { Text("BLE (${base.size - wifi})", fontSize = 12.sp) })
}

/** One chip per band heard in base, plus any band already picked. */
@Composable
fun BandChips(base: List<DeviceView>, filter: ViewFilter, onFilter: (ViewFilter) -> Unit) {
    val counts = base.filter { it.isWifi }.groupingBy { WifiBand.of(it.d.frequency) }.eachCount()
    WifiBand.entries.filter { it in counts || it in filter.bands }.forEach { b ->
        FilterChip(selected = b in filter.bands, onClick = { onFilter(filter.toggleBand(b)) },
            label = { Text("${b.label} (${counts[b] ?: 0})", fontSize = 12.sp) })
    }
}

/** Product-family quick chips; several may be picked. */
@Composable
fun FamilyChips(base: List<DeviceView>, filter: ViewFilter, onFilter: (ViewFilter) -> Unit) {
    FamilyChip.entries.forEach { f ->
        FilterChip(selected = f in filter.families, onClick = { onFilter(filter.toggleFamily(f)) },
            label = { Text("${f.label} (${base.count { f.matches(it) }})", fontSize = 12.sp) })
    }
}

/** Channels of the picked bands, from [channelCounts]; tapping the picked one shows all again. */
@Composable
fun ChannelChips(filter: ViewFilter, onFilter: (ViewFilter) -> Unit, chans: List<Triple<Int, Int, Int>>) {
    chans.forEach { (ch, _, n) ->
        FilterChip(
            selected = filter.channel == ch,
            onClick = { onFilter(filter.copy(wifi = true, channel = if (filter.channel == ch) 0 else ch)) },
            label = { Text("ch $ch ($n)", fontSize = 12.sp) },
        )
    }
}
