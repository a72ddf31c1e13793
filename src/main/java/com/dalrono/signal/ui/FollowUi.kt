/*
 * Draws the tracker-following UI in Compose: a detail-card section with a mini-map and sighting
 * timeline, a settings card with threshold chips, and a scan-list block of flagged trackers.
 * FollowSection reads a FollowUi from LocalFollow, so a caller must provide it above in the tree;
 * otherwise the empty default shows no tracks. Tracks are looked up in the snapshot by device key,
 * and the safe set only decides how the chip is drawn. Nothing here stores state: chip and switch
 * picks build a new FollowPrefs with copy or a flipped flag and hand it to a callback, and the
 * caller owns saving and re-providing it.
 */
package com.dalrono.signal.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalrono.signal.intel.FollowCore
import com.dalrono.signal.intel.FollowPrefs
import com.dalrono.signal.intel.FollowSnapshot
import com.dalrono.signal.intel.FollowTrack
import com.dalrono.signal.scan.DeviceView

/** Follow-this-phone state, grouped into one object. */
data class FollowUi(
    val snap: FollowSnapshot = FollowSnapshot(),
    val safe: Set<String> = emptySet(),
)


// Following-tracker presentation. The detail card shows the movement
// timeline plus a zoom-less mini-map of the device's recorded locations.

const val FOLLOW_LIMITS =
    "Linked by exact Bluetooth address only. Find My / DULT tags keep one " +
    "address for up to 24 h once separated from their owner but change it " +
    "about every 15 min near the owner; other makers rotate on their own " +
    "schedules, so a trail can break. Needs EzRadar scanning (Start) and " +
    "Location on. Sightings and locations stay in this phone's memory and " +
    "are cleared when EzRadar stops; nothing is uploaded."

// Points at Android's own Unknown tracker alerts.
const val ANDROID_TRACKER_NOTE =
    "Also turn on Android's built-in Unknown tracker alerts (Settings › " +
    "Safety & emergency › Unknown tracker alerts on Samsung; Settings › " +
    "Safety & emergency or Google › Unknown tracker alerts on others). They " +
    "use Google's own checks and work when EzRadar isn't scanning. The two " +
    "complement each other."

/**
 * A static local makes a change of the provided value recompose the whole subtree under the
 * provider rather than only the readers; the empty default means an unprovided tree renders every
 * tracker as having no sightings.
 */
val LocalFollow = staticCompositionLocalOf { FollowUi() }

// The detail-card section. Only renders for a device FollowCore treats as a
// tracker; the wording stays at Possible, never Detected.
@Composable
fun FollowSection(v: DeviceView, onSafe: (Boolean) -> Unit) {
    val d = v.d
    // Non-tracker devices get nothing at all, not even the Mark safe chip.
    if (!FollowCore.isTracker(d)) return
    val s = LocalFollow.current
    // Null when the snapshot holds no location-tagged track for this key; then only the
    // explanation, the safe chip and the Android note appear.
    val track = s.snap.tracks[d.key]
    val isSafe = d.key in s.safe

    Spacer(Modifier.height(8.dp))
    Text("MOVING WITH YOU?  ·  on-device, Possible only", style = MonoSmall)
    if (track == null) {
        Text(
            "No location-tagged sightings yet. EzRadar adds one about every " +
                "30 s while scanning, when it has a fresh location fix.",
            style = MonoBody.copy(fontSize = 12.sp)
        )
    } else {
        // The following flag turns both the headline and its reason amber.
        Text(track.headline,
            color = if (track.following) Tac.amber else Tac.text,
            fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Text(track.why,
            style = MonoSmall.copy(color = if (track.following) Tac.amber else Tac.gray))
        // Integer division truncates the span, so 119999 ms prints as 1 min; the spread is divided
        // by 1000 for kilometres and printed with two decimals.
        Text("${track.sightings.size} sightings · ${track.spots.size} distinct places · " +
            "span ${track.spanMs / 60000} min · farthest %.2f km from the first".format(track.maxSpreadM / 1000),
            style = MonoSmall)
        FollowMiniMap(track, Modifier.fillMaxWidth().height(140.dp).padding(vertical = 4.dp))
        // The snapshot's own time is passed as "now", so relative times match the moment the
        // snapshot was built.
        FollowTimeline(track, s.snap.at)
        Text(track.linkNote, style = MonoSmall.copy(fontSize = 10.sp))
    }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // The click reports the flipped value but changes nothing locally; the chip only changes
        // once the caller updates the safe set in LocalFollow.
        FilterChip(selected = isSafe, onClick = { onSafe(!isSafe) }, label = {
            Text(if (isSafe) "Safe (never alert)" else "Mark safe", maxLines = 1, softWrap = false)
        })
    }
    Text(ANDROID_TRACKER_NOTE, style = MonoSmall.copy(color = Tac.gray, fontSize = 10.sp))
}

// A zoom-less mini-map: sightings drawn on a local east-north plane. Newest
// point is red; a hollow green ring marks the first sighting.
@Composable
fun FollowMiniMap(t: FollowTrack, modifier: Modifier = Modifier) {
    // Drawing treats list order as time order: index 0 is the first sighting and the last index
    // the latest.
    val pts = t.sightings
    Box(modifier.background(Tac.panel2)) {
        // The guard matters because min() and max() below throw on an empty list; with no
        // sightings only the background panel shows.
        if (pts.isNotEmpty()) {
            Canvas(Modifier.fillMaxSize().padding(10.dp)) {
                // Longitude is scaled by the cosine of the mean latitude so east-west and
                // north-south degrees are comparable; at latitude 60 the factor is 0.5, so one
                // degree of longitude counts as half a unit.
                val lat0 = pts.map { it.lat }.average()
                val kx = Math.cos(Math.toRadians(lat0))
                val xs = pts.map { it.lon * kx }
                val ys = pts.map { it.lat }
                val minX = xs.min(); val maxX = xs.max()
                val minY = ys.min(); val maxY = ys.max()
                // Tiny pad so a single-point or degenerate span still centers.
                val rangeX = maxOf(maxX - minX, 0.0001)
                val rangeY = maxOf(maxY - minY, 0.0001)
                // The smaller axis scale is used so the whole box fits with its aspect kept; e.g.
                // a 300×120 px canvas with ranges 0.01 and 0.002 gives scales 30000 and 60000,
                // picks 30000, and the 60 px tall box is offset 30 px down.
                val scale = minOf(size.width / rangeX, size.height / rangeY).toFloat()
                val offX = (size.width - (rangeX * scale).toFloat()) / 2f
                val offY = (size.height - (rangeY * scale).toFloat()) / 2f
                // The y axis is flipped because canvas y grows downward while latitude grows
                // northward.
                fun px(i: Int) = Offset(
                    offX + ((xs[i] - minX) * scale).toFloat(),
                    size.height - offY - ((ys[i] - minY) * scale).toFloat()
                )
                // Movement path: consecutive sightings joined in order.
                for (i in 1 until pts.size) {
                    // Lines are drawn first so the rings and dots below paint over them.
                    drawLine(Tac.grid, px(i - 1), px(i), strokeWidth = 2f)
                }
                // Distinct places get an outlined amber ring.
                for (spot in t.spots) {
                    // indexOf relies on equality, so a spot must equal an element of the
                    // sightings; a spot not found gives -1 and is skipped.
                    val i = pts.indexOf(spot)
                    if (i >= 0)
                        drawCircle(Tac.amber, radius = 9f, center = px(i), style = Stroke(width = 2f))
                }
                // Near-owner sightings get a gray dot, all others cyan.
                for (i in pts.indices) {
                    drawCircle(
                        color = if (pts[i].nearOwner) Tac.gray else Tac.cyan,
                        radius = 4f, center = px(i)
                    )
                }
                // First sighting: hollow green ring. Latest: filled red.
                drawCircle(Tac.green, radius = 8f, center = px(0), style = Stroke(width = 3f))
                // Drawn last so the latest point sits on top; with a single sighting the same
                // point gets both the green ring and the red dot.
                drawCircle(Tac.red, radius = 7f, center = px(pts.size - 1))
            }
            // The legend is drawn only when there are points to explain.
            Text("start ◯  latest ●  place ◌ (relative, no map)",
                modifier = Modifier.align(Alignment.BottomStart).padding(4.dp),
                style = MonoSmall.copy(fontSize = 9.sp))
        }
    }
}

/**
 * Lists sightings with time, distance from the first, RSSI and place or near-owner tags. More than
 * eight are cut to the first three and the last five with a marker between them: 12 sightings show
 * rows 1–3, "… 4 more", then rows 8–12.
 */
@Composable
private fun FollowTimeline(track: FollowTrack, at: Long) {
    // A track with no sightings renders no timeline.
    val first = track.sightings.firstOrNull() ?: return
    val shown = if (track.sightings.size <= 8) track.sightings
    else track.sightings.take(3) + track.sightings.takeLast(5)
    shown.forEachIndexed { i, s ->
        if (track.sightings.size > 8 && i == 3)
            Text("  … ${track.sightings.size - 8} more", style = MonoSmall.copy(fontSize = 10.sp))
        // Distance is from the first sighting, not the previous one, so a trip that returns to the
        // start shows close to 0 km.
        val d = FollowCore.distanceM(first, s)
        // Places are numbered 1-based in the order of the spots list, matched by equality.
        val tag = if (s in track.spots) "  · place ${track.spots.indexOf(s) + 1}" else ""
        val owner = if (s.nearOwner) "  · near owner" else ""
        Text(
            shortTime(s.ts, at) + "  %5.2f km from start".format(d / 1000) +
                "  ${s.rssi} dBm" + tag + owner,
            style = MonoSmall.copy(color = Tac.text, fontSize = 10.sp))
    }
}

// The settings card: toggle + the thresholds an alert fires on.
@Composable
fun FollowSettingsCard(
    p: FollowPrefs,
    onPrefs: (FollowPrefs) -> Unit,
    onAndroidAlerts: () -> Unit
) {
    // One card holds the switch, the three threshold rows, the limits text and a button into
    // Android's own alerts.
    SectionCard("Tracker following you") {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Alert on a possible tracker moving with you", modifier = Modifier.weight(1f))
            // The switch shows p as passed, so it only moves once the caller supplies the updated
            // prefs.
            Switch(checked = p.enabled, onCheckedChange = { onPrefs(p.copy(enabled = it)) })
        }
        Text("Flag when the same tracker is heard at", style = MonoSmall)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            SameTrackerChips(p, onPrefs)
        }
        Text("at least this far apart", style = MonoSmall)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            ApartChips(p, onPrefs)
        }
        Text("over at least", style = MonoSmall)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            DurationChips(p, onPrefs)
        }
        // The summary reflects the prefs as passed, so it updates together with the chips.
        Text("Now: ${p.summary}. The alert says \"Possible tracker following you\", " +
            "never Detected. Your own bonded devices, devices marked Mine or Safe, and " +
            "Muted devices never alert. Near-owner frames (its owner is close by) don't count.",
            style = MonoSmall)
        Text(FOLLOW_LIMITS, style = MonoSmall.copy(fontSize = 10.sp))
        Text(ANDROID_TRACKER_NOTE, style = MonoSmall.copy(fontSize = 10.sp))
        OutlinedButton(onClick = onAndroidAlerts) {
            Text("Open Android's Unknown tracker alerts", maxLines = 1, softWrap = false)
        }
    }
}

// Scan-list intel block: every flagged tracker, tappable while it is still in
// the device log.
@Composable
fun FollowIntelBlock(
    snap: FollowSnapshot,
    byKey: Map<String, DeviceView>,
    onSelect: (DeviceView) -> Unit
) {
    // Lists each flagged tracker, then unlinked entries, then the Android note.
    Column(Modifier.padding(horizontal = 12.dp)) {
        Text(snap.status, style = MonoSmall)
        if (snap.following.isEmpty()) {
            Text("No tracker has met the threshold.", style = MonoSmall)
        }
        snap.following.forEach { t ->
            val v = byKey[t.key]
            Column(
                Modifier.fillMaxWidth().padding(vertical = 4.dp)
                    .background(Tac.panel2).padding(8.dp)
                    .then(if (v != null) Modifier.clickable { onSelect(v) } else Modifier)
            ) {
                Text("Possible tracker following you · ${t.kind}", color = Tac.amber,
                    fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Text(t.why, style = MonoSmall)
                Text(if (v != null) "Tap for the timeline and map." else "No longer in the device log.",
                    style = MonoSmall.copy(fontSize = 10.sp))
            }
        }
        // Unlinked entries are shown as plain gray text with no action.
        snap.unlinked.forEach { p ->
            Text("Unlinked: ${p.text}", modifier = Modifier.padding(vertical = 2.dp),
                style = MonoSmall.copy(color = Tac.gray, fontSize = 10.sp))
        }
        Text(ANDROID_TRACKER_NOTE, style = MonoSmall.copy(fontSize = 10.sp))
    }
}

// Threshold chip rows of the settings card; each pick replaces one field of the prefs.
@Composable
fun SameTrackerChips(p: FollowPrefs, onPrefs: (FollowPrefs) -> Unit) {
    // A chip is selected only on an exact match, so a saved minPlaces outside PLACE_CHOICES leaves
    // no chip selected.
    FollowPrefs.PLACE_CHOICES.forEach { n ->
        FilterChip(selected = p.minPlaces == n, onClick = { onPrefs(p.copy(minPlaces = n)) },
            label = { Text("$n places") })
    }
}

/**
 * Same pattern for the minimum spread in metres taken from SPREAD_CHOICES.
 */
@Composable
fun ApartChips(p: FollowPrefs, onPrefs: (FollowPrefs) -> Unit) {
    FollowPrefs.SPREAD_CHOICES.forEach { m ->
        FilterChip(selected = p.minSpreadM == m, onClick = { onPrefs(p.copy(minSpreadM = m)) },
            label = { Text("$m m") })
    }
}

/**
 * Same pattern for the minimum duration in minutes taken from MINUTE_CHOICES.
 */
@Composable
fun DurationChips(p: FollowPrefs, onPrefs: (FollowPrefs) -> Unit) {
    FollowPrefs.MINUTE_CHOICES.forEach { n ->
        FilterChip(selected = p.minMinutes == n, onClick = { onPrefs(p.copy(minMinutes = n)) },
            label = { Text("$n min") })
    }
}
