/*
 * Holds the map screen's shared pieces: colours, follow-mode helpers, control buttons and status
 * chips, Canvas drawing, and pointer handlers for the normal and Ahead views. Drawing turns
 * Mercator world coordinates into pixels through Viewport.toScreenX/Y and skips features whose
 * boxes miss the visible area. The normal-view gesture handlers write a new Viewport into vpState,
 * clamped to panBox, and drags and pinches also pass the follow mode through FollowCam.onUserPan.
 * The Ahead handlers instead report pan offsets and zoom levels through callbacks. labelPaint and
 * labelHalo are shared mutable Paints, so each draw function sets the size and colour it needs
 * before using them.
 */
package com.dalrono.signal.map

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CenterFocusStrong
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Navigation
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.dalrono.signal.online.OnlinePrefs
import com.dalrono.signal.online.TrafficItem
import com.dalrono.signal.online.TrafficState
import com.dalrono.signal.online.sortByDistance
import com.dalrono.signal.ui.MonoSmall
import com.dalrono.signal.ui.Tac
import kotlin.math.hypot
import kotlin.math.ln

/**
 * Used for the user's dot and halo, the live location chip and the active follow button.
 */
val YouColor = Color(0xFF2F9BFF)
/**
 * Colour of the go-to target ring and dot.
 */
val SelectedColor = Color(0xFFFF5AC8)

// ───────────── Follow my location ─────────────

fun Context.hasLocationPermission(): Boolean =
    ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

/** Turns following on and centres on the next fix; MapScreen starts the live location on it. */
fun startFollow(followOn: MutableState<Boolean>, mode: MutableState<FollowMode>) {
    followOn.value = true
    mode.value = FollowMode.CENTERED
}

/**
 * Stops the live location first when there is one, then clears the flag and sets the mode to OFF.
 */
fun stopFollow(live: LiveLocation?, followOn: MutableState<Boolean>, mode: MutableState<FollowMode>) {
    live?.stop()
    followOn.value = false
    mode.value = FollowMode.OFF
}

// ───────────── Controls ─────────────

@Composable
fun MapBtn(icon: ImageVector, desc: String, onClick: () -> Unit) {
    // A 44 dp circle; the icon has no description of its own, so the semantics description is what
    // accessibility services read.
    Box(
        Modifier.size(44.dp).background(Tac.panel.copy(alpha = 0.92f), CircleShape)
            .border(1.dp, Tac.green.copy(alpha = 0.35f), CircleShape)
            .clickable(role = Role.Button, onClick = onClick)
            .semantics { contentDescription = desc },
        contentAlignment = androidx.compose.ui.Alignment.Center
    ) { Icon(icon, null, tint = Tac.green) }
}

/** Overflow button holding zoom in, zoom out and show-all when the column is short. */
@Composable
fun MoreMapControls(onZoomIn: () -> Unit, onZoomOut: () -> Unit, onShowAll: () -> Unit) {
    // Each menu item closes the menu before running its action.
    var open by remember { mutableStateOf(false) }
    Box {
        MapBtn(Icons.Filled.MoreVert, "More map controls") { open = true }
        DropdownMenu(open, { open = false }) {
            DropdownMenuItem({ Text("Zoom in") }, { open = false; onZoomIn() }, leadingIcon = { Icon(Icons.Filled.Add, null) })
            DropdownMenuItem({ Text("Zoom out") }, { open = false; onZoomOut() }, leadingIcon = { Icon(Icons.Filled.Remove, null) })
            DropdownMenuItem({ Text("Show all of California") }, { open = false; onShowAll() },
                leadingIcon = { Icon(Icons.Filled.CenterFocusStrong, null) })
        }
    }
}

@Composable
fun AheadEntryButton(onClick: () -> Unit) {
    // The icon's description is long; the short label under it is only visual.
    Column(horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally) {
        MapBtn(Icons.Filled.Navigation, "Ahead view: map turned to your direction, what's ahead", onClick)
        Text("Ahead", fontSize = 9.sp, color = Tac.green)
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun FollowButton(btn: FollowBtn, onTap: () -> Unit, onLongPress: () -> Unit) {
    // One tint colours the border, the icon and the label, so the follow state reads by colour.
    val tint = when (btn) { FollowBtn.OFF -> Tac.gray; FollowBtn.ACTIVE -> YouColor; FollowBtn.PAUSED -> Tac.amber; FollowBtn.ERROR -> Tac.red }
    Column(horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally) {
        // combinedClickable gives the long press its own action, and it needs the
        // ExperimentalFoundationApi opt-in.
        Box(
            Modifier.size(44.dp).background(Tac.panel.copy(alpha = 0.92f), CircleShape)
                .border(1.dp, tint, CircleShape)
                .combinedClickable(role = Role.Button, onLongClick = onLongPress, onClick = onTap)
                .semantics { contentDescription = btn.description },
            contentAlignment = androidx.compose.ui.Alignment.Center
        ) { Icon(Icons.Filled.MyLocation, null, tint = tint) }
        Text(btn.label, fontSize = 9.sp, color = tint)
    }
}

/** Status of the location: what it is, how old, and any note. */
@Composable
fun LocationChip(loc: LocUi, modifier: Modifier) {
    // Live is blue, approximate, waiting and stale are amber, and every other status is red.
    val col = when (loc.status) { LocStatus.LIVE -> YouColor; LocStatus.APPROXIMATE, LocStatus.WAITING, LocStatus.STALE -> Tac.amber; else -> Tac.red }
    // Whole seconds, truncated: 2500 ms shows "2 s old".
    val age = loc.ageMs?.let { " · ${it / 1000} s old" } ?: ""
    // The accuracy is truncated too: 12.7 m shows "±12 m".
    val acc = loc.fix?.accuracyM?.let { " · ±${it.toInt()} m" } ?: ""
    // Each optional part is added only when present, each after " · ".
    val text = loc.status.label + age + acc + (loc.rejected?.let { " · $it" } ?: "") + (if (loc.note.isNotEmpty()) " · ${loc.note}" else "")
    Text(text, modifier.background(Tac.bg.copy(alpha = 0.88f), RoundedCornerShape(6.dp)).padding(horizontal = 8.dp, vertical = 4.dp)
        .semantics { contentDescription = "Location: $text" }, style = MonoSmall.copy(color = col, fontSize = 10.sp), maxLines = 2)
}

/** "Traffic: n reports" chip; tapping it opens the nearest-first list. */
@Composable
fun TrafficChip(state: TrafficState, now: Long, onClick: () -> Unit, modifier: Modifier) {
    val n = state.items.size
    // The loading and note texts show only while there are no items; once items exist the count
    // shows, with the newest asOfMs across status sources when one is known.
    val text = when {
        state.loading && n == 0 -> "TRAFFIC · loading…"
        state.note != null && n == 0 -> "TRAFFIC · ${state.note}"
        else -> "TRAFFIC · $n report${if (n == 1) "" else "s"}" +
            (state.status.values.mapNotNull { it.asOfMs }.maxOrNull()?.let { " · ${whenText(it, now)}" } ?: "")
    }
    // clickable comes before padding, so the padded area is part of the tap target.
    Text(text, modifier.background(Tac.bg.copy(alpha = 0.88f), RoundedCornerShape(6.dp)).clickable(role = Role.Button, onClick = onClick)
        .padding(horizontal = 8.dp, vertical = 4.dp), style = MonoSmall.copy(color = Tac.amber, fontSize = 10.sp))
}

/** Traffic reports nearest-first from (lat, lon); [from] says whose position that is. */
@Composable
fun TrafficListDialog(
    traffic: TrafficState, lat: Double, lon: Double, from: String, now: Long, chpStale: Boolean,
    onRefresh: () -> Unit, onPick: (TrafficItem) -> Unit, onDismiss: () -> Unit,
) {
    // The sorted list is rebuilt only when the items or the origin change.
    val rows = remember(traffic.items, lat, lon) { sortByDistance(traffic.items, lat, lon) }
    val row = TrafficListItemContent(rows, onPick, now)
    // Close is in the confirm slot and Refresh in the dismiss slot; Refresh keeps the dialog open.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onDismiss) { Text("Close") } },
        dismissButton = { TextButton(onRefresh) { Text("Refresh") } },
        title = { Text("Traffic near ${from}") },
        text = {
            Column {
                if (chpStale) Text("CHP incidents may be out of date.", style = MonoSmall.copy(color = Tac.amber, fontSize = 10.sp))
                // With no rows the empty or loading text shows, and the list below is empty.
                if (rows.isEmpty()) Text(if (traffic.loading) "Loading…" else "No reports.", style = MonoSmall)
                // The height cap keeps a long list scrolling inside the dialog.
                LazyColumn(Modifier.heightIn(max = 420.dp)) {
                    items(rows.size, contentType = TrafficListContentType({ it.kind }, rows.map { it.first })) { i -> row(this, i) }
                }
            }
        }
    )
}

// ───────────── Drawing ─────────────

private fun pathOf(pts: DoubleArray, v: Viewport): Path = Path().apply {
    // Walks interleaved x,y pairs: the first point starts the path and the rest draw lines. The
    // test i + 1 < size drops an odd trailing value; e.g. 5 values give two points, and an empty
    // array gives an empty path.
    var i = 0
    while (i + 1 < pts.size) {
        val x = v.toScreenX(pts[i]); val y = v.toScreenY(pts[i + 1])
        if (i == 0) moveTo(x, y) else lineTo(x, y)
        i += 2
    }
}

/**
 * Any kind not listed, including the minor roads, gets the default dark green.
 */
private fun roadColor(kind: Int): Color = when (kind) {
    MapKind.MOTORWAY -> Color(0xFFB07A2A); MapKind.TRUNK -> Color(0xFF9A7A3A)
    MapKind.PRIMARY -> Color(0xFF6F7F5A); MapKind.COAST -> Color(0xFF2F6F8F)
    else -> Color(0xFF3C4F45)
}

/**
 * Base widths; callers multiply them by density.
 */
private fun roadWidth(kind: Int): Float = when (kind) { MapKind.MOTORWAY -> 2.6f; MapKind.TRUNK -> 2.2f; MapKind.PRIMARY -> 1.8f; else -> 1.1f }

/**
 * Shared by drawBasemap and drawClusters, which both change its text size and drawClusters also
 * its colour.
 */
private val labelPaint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFB8CFC2.toInt() }
private val labelHalo = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
    // The stroke copy is drawn under the fill to give the text a dark outline.
    color = 0xFF070B09.toInt(); style = android.graphics.Paint.Style.STROKE
}

/** Areas, roads, pack detail lines, street labels and place names. [heading] turns place names upright. */
internal fun DrawScope.drawBasemap(
    base: Basemap, v: Viewport, density: Float, detail: List<DetailPack.PackLine>, labels: List<LabelLine>, heading: Float = 0f,
) {
    // The visible world box with no margin; every layer below skips features whose box misses it.
    val view = v.visible(0f)
    // Draw order sets the stacking: background, areas, pack detail, base lines, then labels and
    // place names on top.
    drawRect(Color(0xFF070B09))
    for (a in base.areas) if (a.box.intersects(view)) for (r in a.rings) {
        drawPath(pathOf(r, v).apply { close() }, Color(0xFF0C1712))
    }
    // Detail lines get no level-of-detail test and are drawn at 0.8 of the base width, under the
    // base lines.
    for (l in detail) if (l.box.intersects(view)) drawPath(pathOf(l.pts, v), roadColor(l.kind), style = Stroke(roadWidth(l.kind) * density * 0.8f))
    // Base lines must pass both the zoom test for their lod and the box test.
    for (l in base.lines) if (l.lodVisible(v.zoom) && l.box.intersects(view)) {
        drawPath(pathOf(l.pts, v), roadColor(l.kind), style = Stroke(roadWidth(l.kind) * density))
    }
    val cv = drawContext.canvas.nativeCanvas
    // The halo takes the fill's text size and a 3 dp stroke.
    labelPaint.textSize = 10f * density; labelHalo.textSize = labelPaint.textSize; labelHalo.strokeWidth = 3f * density
    // Starts empty on every frame and goes to the layout call.
    val taken = ArrayList<LRect>()
    // The measure callback ignores its second argument and uses labelPaint's width.
    val placed = StreetLabels.layout(listOf(BaseLabels.of(base), labels), v, { t, _ -> labelPaint.measureText(t) }, labelPaint.textSize, taken)
    for (p in placed) {
        // Each placed label is rebuilt as an android.graphics.Path through its screen points so
        // the text can follow it.
        val path = android.graphics.Path()
        for (i in p.xs.indices) if (i == 0) path.moveTo(p.xs[i], p.ys[i]) else path.lineTo(p.xs[i], p.ys[i])
        // Halo first, then fill; the textSize / 3 offset moves the baseline down so the text sits
        // about centred on the line.
        cv.drawTextOnPath(p.text, path, 0f, labelPaint.textSize / 3, labelHalo)
        cv.drawTextOnPath(p.text, path, 0f, labelPaint.textSize / 3, labelPaint)
    }
    // Cities from zoom 6, towns from 9, smaller places from 12.
    for (pl in base.places) {
        val min = when (pl.kind) { MapKind.PLACE_CITY -> 6.0; MapKind.PLACE_TOWN -> 9.0; else -> 12.0 }
        if (v.zoom < min || !view.contains(pl.x, pl.y)) continue
        val x = v.toScreenX(pl.x); val y = v.toScreenY(pl.y)
        // Each name is turned by heading about its own anchor; save and restore keep the turn from
        // carrying over to the next place.
        cv.save(); cv.rotate(heading, x, y)
        cv.drawText(pl.name, x, y, labelHalo); cv.drawText(pl.name, x, y, labelPaint)
        cv.restore()
    }
}

/** Camera clusters as discs in the group colour, with the member count on clusters. */
fun DrawScope.drawClusters(clusters: List<Cluster>, density: Float) {
    // Sets the shared paint's text size for the counts, which drawBasemap also sets.
    val cv = drawContext.canvas.nativeCanvas
    labelPaint.textSize = 10f * density
    for (c in clusters) {
        val n = c.members.size
        // One member gives 6 dp; a cluster gives 9 dp plus 2 dp per digit of min(n, 99). So n = 5
        // gives 11 dp, and both n = 42 and n = 250 give 13 dp.
        val r = (if (n == 1) 6f else 9f + minOf(n, 99).toString().length * 2f) * density
        // A dark disc 1.5 dp wider sits under the coloured disc as an outline.
        drawCircle(Color.Black.copy(alpha = 0.6f), r + 1.5f * density, Offset(c.sx, c.sy))
        drawCircle(color(c.group), r, Offset(c.sx, c.sy))
        if (n > 1) {
            val t = if (n > 99) "99+" else n.toString()
            // The shared paint is set to black for the count and reset on the next line to the
            // label colour drawBasemap expects.
            cv.drawText(t, c.sx - labelPaint.measureText(t) / 2, c.sy + labelPaint.textSize / 3, labelPaint.apply { color = 0xFF000000.toInt() })
            labelPaint.color = 0xFFB8CFC2.toInt()
        }
    }
}

/** Traffic reports as triangles (and their paths as lines) in the kind colour. */
fun DrawScope.drawTraffic(items: List<TrafficItem>, v: Viewport, density: Float) {
    for (t in items) {
        // Items without both coordinates are skipped, path included.
        val la = t.lat ?: continue; val lo = t.lon ?: continue
        // Path pairs are (lat, lon): even slots take x from the second value and odd slots take y
        // from the first. E.g. (34.0, −118.2) gives [x(−118.2), y(34.0)].
        t.path?.let { p -> drawPath(pathOf(DoubleArray(p.size * 2) { i -> if (i % 2 == 0) Mercator.x(p[i / 2].second) else Mercator.y(p[i / 2].first) }, v),
            color(t.kind).copy(alpha = 0.7f), style = Stroke(3f * density)) }
        val x = v.toScreenX(Mercator.x(lo)); val y = v.toScreenY(Mercator.y(la)); val s = 7f * density
        // The path is drawn before this test, so a route can show while its marker is off-screen;
        // markers more than one size outside the view are skipped.
        if (x < -s || y < -s || x > v.w + s || y > v.h + s) continue
        // Triangle pointing up, centred on the report's position.
        val tri = Path().apply { moveTo(x, y - s * 1.25f); lineTo(x + s, y + s * 0.8f); lineTo(x - s, y + s * 0.8f); close() }
        drawPath(tri, color(t.kind)); drawPath(tri, Color(0xE0070B09), style = Stroke(1.2f * density))
    }
}

/** The go-to target as a ring with a dot. */
fun DrawScope.drawSelected(v: Viewport, t: GoTarget, density: Float) {
    // Drawn even when the target is outside the view.
    val c = Offset(v.toScreenX(Mercator.x(t.lon)), v.toScreenY(Mercator.y(t.lat)))
    drawCircle(SelectedColor, 11f * density, c, style = Stroke(3f * density))
    drawCircle(SelectedColor, 3.5f * density, c)
}

/** The user's position with its accuracy halo; grey when not live. */
fun DrawScope.drawYou(v: Viewport, loc: LocUi, density: Float) {
    // No fix, nothing drawn.
    val f = loc.fix ?: return
    val c = Offset(v.toScreenX(Mercator.x(f.lon)), v.toScreenY(Mercator.y(f.lat)))
    // Any status other than live or approximate draws grey.
    val col = if (loc.status == LocStatus.LIVE || loc.status == LocStatus.APPROXIMATE) YouColor else Tac.gray
    f.accuracyM?.let { acc ->
        val r = accuracyRadiusPx(v, f.lat, acc).coerceAtMost(4000f)
        if (r > 8f * density) {
            drawCircle(col.copy(alpha = 0.13f), r, c)
            drawCircle(col.copy(alpha = 0.5f), r, c, style = Stroke(1f * density))
        }
    }
    // The white disc under the coloured one gives the dot its rim.
    drawCircle(Color.White, 8.5f * density, c)
    drawCircle(col, 6.5f * density, c)
}

// ───────────── Gestures ─────────────

/** Drag pans, pinch zooms about the fingers; any gesture pauses centred following. */
suspend fun PointerInputScope.detectPanZoom(
    mode: State<FollowMode>, vp: State<Viewport>, zoomOut: State<Double>, panBox: State<WorldBox>,
    modeState: MutableState<FollowMode>, vpState: MutableState<Viewport?>,
) {
    // On every transform event the follow mode goes through FollowCam.onUserPan, then the view
    // pans, zooms about the fingers when the pinch factor isn't 1, and is clamped to panBox.
    detectTransformGestures { centroid, pan, zoom, _ ->
        modeState.value = FollowCam.onUserPan(mode.value)
        // A null override means no manual viewport yet, so the current computed one is the
        // starting point.
        val cur = vpState.value ?: vp.value
        vpState.value = cur.pan(pan.x, pan.y).let { if (zoom != 1f) it.zoomAbout(zoom, centroid.x, centroid.y, zoomOut.value) else it }
            .clampTo(panBox.value)
    }
}

/** Double tap zooms in; a tap opens the traffic report or camera pins under it. */
suspend fun PointerInputScope.detectTaps(
    mode: State<FollowMode>, vp: State<Viewport>, zoomOut: State<Double>, panBox: State<WorldBox>,
    vpState: MutableState<Viewport?>, online: State<OnlinePrefs>, traffic: State<TrafficState>,
    clusters: State<List<Cluster>>, trafficSel: MutableState<TrafficItem?>, onPick: State<(CameraPoint) -> Unit>,
    choices: MutableState<List<CameraPoint>?>,
) {
    // A double tap zooms ×2 about the tap point. On a single tap, traffic is checked only when the
    // traffic layer is on.
    detectTapGestures(
        onDoubleTap = { o -> vpState.value = vp.value.zoomAbout(2f, o.x, o.y, zoomOut.value).clampTo(panBox.value) },
        onTap = { o ->
            val v = vp.value
            val slop = 22f * density
            if (online.value.trafficOn) {
                // Finds the positioned report nearest the tap and keeps it only within 22 dp.
                val hit = traffic.value.items.filter { it.lat != null && it.lon != null }.minByOrNull {
                    hypot(v.toScreenX(Mercator.x(it.lon!!)) - o.x, v.toScreenY(Mercator.y(it.lat!!)) - o.y)
                }?.takeIf { hypot(v.toScreenX(Mercator.x(it.lon!!)) - o.x, v.toScreenY(Mercator.y(it.lat!!)) - o.y) <= slop }
                // A traffic hit wins only when no camera cluster is within the slop, so cameras
                // take priority on the main map.
                if (hit != null && Clusterer.hit(clusters.value, o.x, o.y, slop) == null) { trafficSel.value = hit; return@detectTapGestures }
            }
            when (val t = Clusterer.resolve(clusters.value, o.x, o.y, slop, v.zoom)) {
                is Clusterer.Tap.Detail -> onPick.value(t.p)
                is Clusterer.Tap.Choose -> choices.value = t.options
                is Clusterer.Tap.ZoomIn -> vpState.value = v.zoomAbout(4f, t.sx, t.sy, zoomOut.value).clampTo(panBox.value)
                // Detail opens the single point, Choose opens a list of points, and ZoomIn zooms
                // ×4 about the cluster's screen position.
                Clusterer.Tap.None -> Unit
            }
        }
    )
}

/** Ahead view: drag pans (in the turned frame), pinch changes the manual zoom. */
suspend fun PointerInputScope.aheadPanInput(
    frame: State<AheadFrame>, vp: State<Viewport>, pan: () -> Pair<Double, Double>?,
    setPan: (Pair<Double, Double>?) -> Unit, onZoom: (Double?) -> Unit,
) {
    // The screen drag is turned into a map delta through the turned frame and divided by the
    // viewport scale to get world units.
    detectTransformGestures { _, p, zoom, _ ->
        val (mx, my) = frame.value.screenDeltaToMap(p.x, p.y)
        val s = vp.value.scale
        // With no pan yet, the offset starts at (0, 0); subtracting makes the map follow the
        // finger.
        val old = pan() ?: (0.0 to 0.0)
        setPan(old.first - mx / s to old.second - my / s)
        // The pinch factor becomes zoom levels through log2: a ×2 pinch adds 1. The result is
        // clamped to 12..MAX_ZOOM.
        if (zoom != 1f) onZoom((vp.value.zoom + ln(zoom.toDouble()) / ln(2.0)).coerceIn(12.0, Viewport.MAX_ZOOM))
    }
}

/** Ahead view: a tap opens the traffic report or camera pins under it; double tap zooms in. */
suspend fun PointerInputScope.aheadTapInput(
    vp: State<Viewport>, onZoom: (Double?) -> Unit, onTraffic: (TrafficItem) -> Unit,
    onOpenPoint: (CameraPoint) -> Unit, onChoose: (List<CameraPoint>) -> Unit,
    trafficOnScreen: () -> List<Pair<TrafficItem, Pair<Float, Float>>>, clustered: () -> List<Cluster>,
) {
    // Unlike the main map, traffic is checked before cameras, within a 24 dp slop; double tap and
    // ZoomIn both add one level, capped at MAX_ZOOM, without re-centring.
    detectTapGestures(
        onDoubleTap = { onZoom((vp.value.zoom + 1.0).coerceAtMost(Viewport.MAX_ZOOM)) },
        onTap = { o ->
            val slop = 24f * density
            val t = trafficOnScreen().minByOrNull { hypot(it.second.first - o.x, it.second.second - o.y) }
                ?.takeIf { hypot(it.second.first - o.x, it.second.second - o.y) <= slop }
            if (t != null) { onTraffic(t.first); return@detectTapGestures }
            when (val r = Clusterer.resolve(clustered(), o.x, o.y, slop, vp.value.zoom)) {
                is Clusterer.Tap.Detail -> onOpenPoint(r.p)
                is Clusterer.Tap.Choose -> onChoose(r.options)
                is Clusterer.Tap.ZoomIn -> onZoom((vp.value.zoom + 1.0).coerceAtMost(Viewport.MAX_ZOOM))
                Clusterer.Tap.None -> Unit
            }
        }
    )
}

/** Ahead view zoom buttons: a plus or minus. */
@Composable
fun ZoomGlyph(zoomIn: Boolean) {
    // The icon has no description, so the button around it must supply one.
    Icon(if (zoomIn) Icons.Filled.Add else Icons.Filled.Remove, null, tint = Tac.green)
}
