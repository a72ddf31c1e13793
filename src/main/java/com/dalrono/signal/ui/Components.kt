/*
 * Shared Compose building blocks for a device list: timestamp formatters, small badge, signal-bar,
 * card and key-value widgets, a full device row and an RSSI sparkline. DeviceRow ties them
 * together, reading alert classification from AlertPolicy, verdicts from VerdictCache, local flags
 * and the mine set from LocalIntel, and follow tracks from LocalFollow. From those it lays out an
 * icon, text lines, a wrapping badge row, an optional trend chart, a signal readout and an
 * optional follow star. Every formatter here treats a timestamp of zero or below as unset. The
 * sparkline keeps only samples inside its time window and draws each gap-separated segment as a
 * line or a single dot.
 */
package com.dalrono.signal.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalrono.signal.scan.DeviceView
import com.dalrono.signal.scan.WifiUtil
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The pattern uses a 24-hour clock and a fixed US locale, so output does not follow the device
 * language; the formatter uses the JVM default time zone.
 */
private val timeFormat = SimpleDateFormat("HH:mm:ss", Locale.US)

/**
 * A zero or negative epoch value means no timestamp and renders as a dash, so clock(0) gives "—"
 * rather than a 1970 time.
 */
fun clock(ms: Long): String = if (ms <= 0) "—" else timeFormat.format(Date(ms))

/** Timestamps within the last 20 hours compress to clock, older ones carry the date. */
private val dateTimeFormat = SimpleDateFormat("MMM d HH:mm", Locale.US)
/**
 * The cutoff is 72,000,000 ms: a stamp 19 hours old prints only the clock, and one 21 hours old
 * gets the month and day too. A stamp later than now gives a negative difference and takes the
 * clock-only branch.
 */
fun shortTime(ms: Long, now: Long): String =
    if (ms <= 0) "—" else if (now - ms < 20 * 60 * 60 * 1000L) timeFormat.format(Date(ms))
    else dateTimeFormat.format(Date(ms))

/**
 * DeviceRow reads flags and mine from this; a fresh IntelUi() is used when no provider is present.
 * Because it is static, providing a new value recomposes the whole subtree under the provider.
 */
val LocalIntel = staticCompositionLocalOf { IntelUi() }

/**
 * Gives the age truncated to the largest whole unit, with unset stamps reported as "never".
 */
fun ago(ms: Long, now: Long): String {
    if (ms <= 0) return "never"
    // Integer division truncates: a 125,000 ms difference gives s = 125 and reads "2m ago". A
    // future stamp makes s negative, which lands in the s < 2 case and reads "now".
    val s = (now - ms) / 1000
    return when {
        s < 2 -> "now"
        s < 60 -> "${s}s ago"
        s < 3600 -> "${s / 60}m ago"
        s < 86400 -> "${s / 3600}h ago"
        else -> "${s / 86400}d ago"
    }
}

/**
 * Filled badges draw solid color with black text, while outlined ones draw a colored border and
 * colored text. Clipping comes before the background so filled corners are rounded, and padding
 * comes last so it sits inside the border.
 */
@Composable
fun Badge(text: String, color: Color, filled: Boolean = false) {
    Text(
        text,
        modifier = Modifier
            .clip(RoundedCornerShape(3.dp))
            .then(
                if (filled) Modifier.background(color)
                else Modifier.border(1.dp, color, RoundedCornerShape(3.dp)),
            )
            .padding(horizontal = 5.dp, vertical = 1.dp),
        color = if (filled) Color.Black else color,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = Tac.mono,
    )
}

/**
 * The four bars are 7, 10, 13 and 16 dp tall (4 + i * 3). Bars numbered up to WifiUtil.bars(rssi)
 * take the color and the rest use Tac.grid, so a result of 0 leaves all four grey.
 */
@Composable
fun RssiBars(rssi: Int, color: Color = Tac.green) {
    val bars = WifiUtil.bars(rssi)
    // Bottom alignment makes the bars rise from a shared baseline.
    Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(2.dp)) {
        for (i in 1..4) {
            Box(
                modifier = Modifier
                    .width(4.dp)
                    .height((4 + i * 3).dp)
                    .background(if (i <= bars) color else Tac.grid),
            )
        }
    }
}

/**
 * The caller's modifier is applied before width, clip, background and padding. Content runs in the
 * same ColumnScope, so its children stack under the uppercase title and the 8 dp gap.
 */
@Composable
fun SectionCard(title: String, modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(Tac.panel)
            .border(1.dp, Tac.grid, RoundedCornerShape(8.dp))
            .padding(12.dp),
    ) {
        Text(
            title.uppercase(),
            color = Tac.green,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = Tac.mono,
            letterSpacing = 2.sp,
        )
        Spacer(Modifier.height(8.dp))
        content()
    }
}

/**
 * The label takes 45% of the width and the value 55%. Top alignment keeps the label on the value's
 * first line when a long value wraps.
 */
@Composable
fun KV(k: String, v: String, valueColor: Color = Tac.text) {
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.Top) {
        Text(k, modifier = Modifier.weight(0.45f), style = MonoSmall)
        Text(v, modifier = Modifier.weight(0.55f), color = valueColor, style = MonoBody)
    }
}

/**
 * The star button appears only when both followed and onFollow are non-null; otherwise an 8 dp
 * spacer keeps the right edge padded. The sparkline needs samples and followed == true.
 */
@Composable
fun DeviceRow(
    v: DeviceView,
    now: Long,
    onClick: () -> Unit,
    followed: Boolean? = null,
    onFollow: (() -> Unit)? = null,
    samples: List<com.dalrono.signal.data.RssiSample>? = null,
    alerts: com.dalrono.signal.scan.ScanAlerts = com.dalrono.signal.scan.ScanAlerts(),
) {
    val d = v.d
    // highlight comes from the alert policy
    val alert = com.dalrono.signal.scan.AlertPolicy.kind(v, alerts)
    // A muted kind greys the title, and WATCH, FLEET or PRIORITY tint the whole row red at 10%
    // alpha.
    val muted = alert == com.dalrono.signal.scan.AlertKind.MUTED
    val highlight = alert == com.dalrono.signal.scan.AlertKind.WATCH ||
        alert == com.dalrono.signal.scan.AlertKind.FLEET ||
        alert == com.dalrono.signal.scan.AlertKind.PRIORITY
    // Computed once for the icon; the right-hand readout calls blipColor() again.
    val rowBlip = v.blipColor()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .background(if (highlight) Tac.red.copy(alpha = 0.10f) else Color.Transparent)
            .padding(start = 12.dp, top = 8.dp, end = 4.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            if (v.isWifi) Icons.Filled.Wifi else Icons.Filled.Bluetooth,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = rowBlip,
        )
        Spacer(Modifier.width(10.dp))
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight with fill = false lets the title shrink and ellipsize only when the badge
                // needs room, so a short title keeps the badge right beside it.
                Text(
                    (if (v.nickname.isNotEmpty()) "✎ " else "") + v.title(),
                    modifier = Modifier.weight(1f, fill = false),
                    color = if (muted) Tac.gray else Tac.text,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                Spacer(Modifier.width(6.dp))
                // These badges follow v.decision.state, not the AlertPolicy kind that drives the
                // highlight above.
                when (v.decision.state) {
                    com.dalrono.signal.scan.AlertState.WATCH ->
                        com.dalrono.signal.ui.Badge("WATCH", com.dalrono.signal.ui.Tac.red, true)
                    com.dalrono.signal.scan.AlertState.MUTED ->
                        com.dalrono.signal.ui.Badge("MUTED", com.dalrono.signal.ui.Tac.gray)
                    else -> {}
                }
            }
            // the raw advertised name survives when a nickname replaces the title
            if (v.nickname.isNotEmpty()) {
                Text(
                    "${if (v.isWifi) "SSID " else "name "}${d.name.ifEmpty { "(none)" }}",
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MonoSmall,
                )
            }
            // The address is shown as stored, with no formatting.
            Text(d.address, style = MonoSmall)
            // When the vendor is empty, the fallback text depends on whether the address is
            // randomized.
            Text(
                d.vendor.ifEmpty {
                    if (d.randomized) "randomized MAC (no IEEE owner)" else "unknown vendor"
                },
                color = v.category.color(),
                fontSize = 12.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // Wi-Fi shows channel, band and security. BLE joins whichever of manufacturer name and
            // service UUIDs are present, and with neither it shows "no manufacturer data".
            val sub = if (v.isWifi) {
                "ch ${d.channel} · ${WifiUtil.band(d.frequency)} · ${d.security}"
            } else {
                // BLE: manufacturer and service UUIDs, whichever were captured
                listOfNotNull(
                    d.manufacturerName.takeIf { it.isNotEmpty() },
                    d.serviceUuids.takeIf { it.isNotEmpty() }?.let { "uuid $it" },
                ).joinToString(" · ").ifEmpty { "no manufacturer data" }
            }
            Text(sub, overflow = TextOverflow.Ellipsis, maxLines = 1, style = MonoSmall)
            // role badges wrap instead of widening the row
            FlowRow(
                modifier = Modifier.padding(top = 3.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                // The category badge is unconditional and so always leads the row.
                Badge(v.category.label.uppercase(), v.category.color())
                if (com.dalrono.signal.scan.AlertPolicy.isPriority(v)) {
                    Badge("PRIORITY", com.dalrono.signal.ui.Tac.red)
                }
                if (d.randomized) Badge("RANDOM MAC", com.dalrono.signal.ui.Tac.gray)
                // silent when the family engine already named this a tracker
                val verdict = com.dalrono.signal.intel.VerdictCache.of(d)
                val familyNamedIt = verdict?.familyDetected == true &&
                    verdict.family == com.dalrono.signal.intel.Family.TRACKER
                if (d.tracker.isNotEmpty() && !familyNamedIt) {
                    Badge("POSSIBLE TRACKER", com.dalrono.signal.ui.Tac.amber, filled = true)
                }
                // The verdict badge is solid only at the DETECTED level and outlined at any other
                // level.
                if (verdict != null) {
                    Badge(
                        verdict.badge,
                        com.dalrono.signal.ui.Tac.violet,
                        filled = verdict.level == com.dalrono.signal.intel.Level.DETECTED,
                    )
                }
                // one badge per local-rule flag
                LocalIntel.current.flags[d.key]?.forEach {
                    Badge(it.flag.badge, com.dalrono.signal.ui.Tac.amber)
                }
                // Membership in the mine set is checked by device key.
                if (d.key in LocalIntel.current.mine) {
                    Badge("MINE", com.dalrono.signal.ui.Tac.gray)
                }
                // A device with no track in the follow snapshot shows no following badge.
                val track = com.dalrono.signal.ui.LocalFollow.current.snap.tracks[d.key]
                if (track?.following == true) {
                    Badge("POSSIBLE · FOLLOWING YOU?", com.dalrono.signal.ui.Tac.amber, true)
                }
                // followed but not currently live
                if (followed == true && !com.dalrono.signal.scan.AlertPolicy.isLive(v, now, alerts)) {
                    // The age is uppercased to match the badge style, so a device last heard three
                    // hours ago shows "NOT HEARD 3H AGO".
                    Badge("NOT HEARD ${ago(d.lastSeen, now).uppercase()}", com.dalrono.signal.ui.Tac.amber)
                }
            }
            // RSSI trend under the role row, followed devices only
            if (samples != null && followed == true) {
                // The window spans HistoryPolicy.RECENT_MS back to now, and the gap threshold
                // depends on the radio type. The grid and labels are off to fit the compact 28 dp
                // strip.
                RssiSparkline(
                    samples,
                    start = now - com.dalrono.signal.scan.HistoryPolicy.RECENT_MS,
                    end = now,
                    gapMs = com.dalrono.signal.scan.HistoryPolicy.gapMs(v.isWifi),
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(28.dp)
                        .padding(top = 3.dp),
                    showGrid = false,
                )
            }
            // event counter + recency
            Text(
                "seen ×${d.seenCount} · first ${shortTime(d.firstSeen, now)} · last ${ago(d.lastSeen, now)}",
                style = MonoSmall,
            )
        }
        Spacer(Modifier.width(8.dp))
        // End alignment right-aligns the bars, the numeric RSSI and the unit label.
        Column(horizontalAlignment = Alignment.End) {
            RssiBars(d.lastRssi, v.blipColor())
            Text("${d.lastRssi}", color = v.blipColor(), style = MonoBody)
            Text("dBm", style = MonoSmall)
        }
        if (followed != null && onFollow != null) {
            IconButton(onClick = onFollow, modifier = Modifier.size(40.dp)) {
                Icon(
                    if (followed) Icons.Filled.Star else Icons.Filled.StarBorder,
                    contentDescription = if (followed) "Unfollow" else "Follow",
                    tint = if (followed) Tac.amber else Tac.gray,
                )
            }
        } else {
            Spacer(Modifier.width(8.dp))
        }
    }
}

/** RSSI trend chart clamped to -100..-30 dBm; segments are split by [gapMs]. */
@Composable
fun RssiSparkline(
    samples: List<com.dalrono.signal.data.RssiSample>,
    start: Long,
    end: Long,
    gapMs: Long,
    modifier: Modifier = Modifier,
    showGrid: Boolean = true,
    color: Color = Tac.green,
) {
    // Maps a timestamp linearly from start..end onto 0..w. The divisor is floored at 1 so that
    // start == end cannot divide by zero.
    fun x(ts: Long, w: Float) = (ts - start).toFloat() / (end - start).coerceAtLeast(1) * w
    // Clamps to -100..-30 and inverts the 70 dB span so stronger signals sit higher: -30 maps to 0
    // (top), -65 to h/2 and -100 to h (bottom).
    fun y(rssi: Int, h: Float) = (1f - (rssi.coerceIn(-100, -30) + 100) / 70f) * h
    // The inclusive filter drops samples outside the window before segmenting, so every plotted x
    // stays within 0..w.
    val inWindow = samples.filter { it.ts in start..end }
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            val w = size.width
            val h = size.height
            if (showGrid) {
                // The three grid lines fall at the top, the middle and the bottom of the canvas.
                for (db in listOf(-30, -65, -100)) {
                    drawLine(Tac.grid, Offset(0f, y(db, h)), Offset(w, y(db, h)), strokeWidth = 1f)
                }
            }
            // Converted from dp inside the DrawScope so the stroke and dot sizes scale with screen
            // density.
            val stroke = 1.5f.dp.toPx()
            val dotR = 1.6f.dp.toPx()
            // Each segment is drawn on its own, so no line bridges a gap between segments.
            for (seg in com.dalrono.signal.scan.HistoryMath.segments(inWindow, gapMs)) {
                // A segment with one sample has no line to draw, so a dot marks it instead.
                if (seg.size == 1) {
                    drawCircle(color, radius = dotR, center = Offset(x(seg[0].ts, w), y(seg[0].rssi, h)))
                } else {
                    // The path starts at the first sample and joins the rest in order. It is
                    // stroked, not filled.
                    val path = Path().apply {
                        moveTo(x(seg[0].ts, w), y(seg[0].rssi, h))
                        for (s in seg.drop(1)) lineTo(x(s.ts, w), y(s.rssi, h))
                    }
                    drawPath(path, color, style = Stroke(width = stroke))
                }
            }
        }
        // The axis labels appear only with the grid, pinned to the top and bottom of the box.
        if (showGrid) {
            Text("-30", modifier = Modifier.align(Alignment.TopStart), style = MonoSmall.copy(fontSize = 8.sp))
            Text("-100 dBm", modifier = Modifier.align(Alignment.BottomStart), style = MonoSmall.copy(fontSize = 8.sp))
        }
        // The message overlays the canvas, which still draws its grid when the window holds no
        // samples.
        if (inWindow.isEmpty()) {
            Text(
                "no samples in this window",
                modifier = Modifier.align(Alignment.Center),
                style = MonoSmall.copy(fontSize = 9.sp),
            )
        }
    }
}
