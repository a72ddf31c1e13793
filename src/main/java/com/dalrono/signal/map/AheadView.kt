/*
 * Draws a map that turns so the direction of travel points up, with camera clusters, traffic
 * markers, a "you" marker and a list of reported items ahead. The fix and the
 * declination-corrected compass go into a HeadingSelector, whose pick sets the map's rotation
 * target. The zoom target comes from a manual value or from speed. One frame-clock loop eases the
 * shown heading and zoom toward those targets. The basemap is drawn rotated on an oversized
 * square, and the overlays are projected onto the real screen unrotated. Pointer handlers are
 * installed once and read current frame, viewport and hit lists through rememberUpdatedState
 * holders.
 */
package com.dalrono.signal.map

import android.hardware.GeomagneticField
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalrono.signal.alerts.AlertCats
import com.dalrono.signal.alerts.AlertText
import com.dalrono.signal.online.TrafficItem
import com.dalrono.signal.ui.CompassMath
import com.dalrono.signal.ui.CompassReading
import com.dalrono.signal.ui.Tac
import com.dalrono.signal.ui.MonoSmall
import kotlinx.coroutines.delay
import kotlin.math.cos
import kotlin.math.sin

/**
 * Lowest zoom this view allows; the eased target and the zoom-out button are both clamped to it.
 */
private const val AHEAD_MIN_ZOOM = 12.0

/**
 * Magnetic declination (degrees) at the given position, from the on-device
 * World Magnetic Model; 0 when it cannot be computed.
 */
fun declinationAt(lat: Double, lon: Double): Float {
    // An exception while building the field, or a NaN result, gives 0, so callers can always add
    // the result to a heading. Altitude is taken as 0 m and the time as now.
    return runCatching {
        GeomagneticField(lat.toFloat(), lon.toFloat(), 0f, System.currentTimeMillis())
            .declination
    }.getOrDefault(0f).let { if (it.isNaN()) 0f else it }
}

/**
 * Owns the local zoom, pan, center and animation state. Settings changes go out only through onUi,
 * and taps are handed to the callbacks.
 */
@Composable
fun AheadMap(
    base: Basemap,
    points: List<CameraPoint>,
    traffic: List<TrafficItem>,
    loc: LocUi,
    followOn: Boolean,
    compass: CompassReading,
    density: Float,
    ui: AheadUi,
    onUi: (AheadUi) -> Unit,
    /** Center to frame before an in-coverage fix exists. */
    fallbackCenter: Pair<Double, Double>,
    onExit: () -> Unit,
    onStartGps: () -> Unit,
    onOpenPoint: (CameraPoint) -> Unit,
    onChoose: (List<CameraPoint>) -> Unit,
    onTraffic: (TrafficItem) -> Unit,
    modifier: Modifier = Modifier,
    declinationOverride: Float? = null,
) {
    // Only LIVE counts as live here; APPROXIMATE and others do not feed speed or the wedge.
    val fix = loc.fix
    val live = loc.status == LocStatus.LIVE
    // Needs a fix, a status other than OFF, and a position inside Coverage; only then does the map
    // center follow the user.
    val inCoverage = fix != null && loc.status != LocStatus.OFF &&
        Coverage.contains(fix.lat, fix.lon)

    // ----- Heading: fused instantly, smoothed for drawing -----
    // Declination at the user's own position, keyed on a position rounded
    // to a tenth of a degree so it is not recomputed on every fix.
    val declLatKey = fix?.let { Math.round(it.lat * 10) }
    // Example: latitude 37.76 gives key 378, and moving to 37.74 gives 377, which recomputes the
    // declination.
    val declLonKey = fix?.let { Math.round(it.lon * 10) }
    // A non-null override always wins over the computed value; with no fix the declination is 0.
    val declination = remember(declinationOverride, declLatKey, declLonKey) {
        declinationOverride
            ?: if (fix != null) declinationAt(fix.lat, fix.lon) else 0f
    }
    // Adds declination to the compass heading, e.g. 350° + 13° = 363°, which normalize brings back
    // into compass range. The result is null when the compass reading says no arrow.
    val arrowHeading: Float? = if (compass.showArrow) {
        CompassMath.normalize(compass.headingDeg + declination)
    } else null
    // Remembered so whatever the selector keeps between calls survives recomposition.
    val selector = remember { HeadingSelector() }
    // The pick is recomputed only when one of its four inputs changes.
    val sel = remember(fix, live, loc.ageMs, arrowHeading) {
        selector.select(fix, live, loc.ageMs, arrowHeading)
    }
    // Rotation target: 0 in north-up, otherwise the picked heading.
    val target = if (ui.northUp) 0f else (sel.deg ?: 0f)

    // ----- Zoom: speed-eased, debounced, user-adjustable -----
    var manual by remember { mutableStateOf(ui.manualZoom) }
    // The settings as they are when the save runs, so a toggle made during the wait is kept.
    val uiNow = rememberUpdatedState(ui)
    // Persist manual zoom after a quiet pause: one write per gesture-pause,
    // not per tap and never per eased animation frame.
    LaunchedEffect(manual) {
        // The effect restarts on every change of manual, which cancels a pending delay. Only a
        // value left unchanged for 600 ms is written, and a value equal to the saved one is never
        // written back.
        if (manual != ui.manualZoom) {
            delay(600)
            onUi(uiNow.value.copy(manualZoom = manual))
        }
    }
    // Speed counts only from a live fix at most 4 s old; a missing age counts as too old, so
    // forSpeed gets null.
    val speedForZoom = fix?.speedMps?.takeIf {
        live && (loc.ageMs ?: Long.MAX_VALUE) <= 4000
    }
    // Example: a manual value above Viewport.MAX_ZOOM is drawn at MAX_ZOOM, but manual itself
    // keeps the larger value.
    val targetZoom = (manual ?: AutoZoom.forSpeed(speedForZoom))
        .coerceIn(AHEAD_MIN_ZOOM, Viewport.MAX_ZOOM)

    // ----- Smoothed display values -----
    val smoother = remember { HeadingSmoother() }
    // NaN means "not animated yet", so the first frames draw the target directly instead of easing
    // in from 0.
    var shownHeading by remember { mutableFloatStateOf(Float.NaN) }
    var shownZoom by remember { mutableDoubleStateOf(Double.NaN) }
    val heading = if (shownHeading.isNaN()) target else shownHeading
    val shownZ = if (shownZoom.isNaN()) targetZoom else shownZoom
    // Holders let the long-running loop below read the newest targets without restarting.
    val targetState = rememberUpdatedState(target)
    val zoomTarget = rememberUpdatedState(targetZoom)

    // Keyed on Unit, so one loop runs for as long as this composable stays in the tree.
    LaunchedEffect(Unit) {
        var lastAt = 0L
        while (true) {
            // dt is 0 on the first frame. It is capped at 0.25 s so a long gap causes one bounded
            // step, not a jump; a 16.7 ms frame gives dt ≈ 0.0167.
            withFrameNanos { ns ->
                val dt = if (lastAt == 0L) 0f else
                    ((ns - lastAt) / 1_000_000_000f).coerceIn(0f, 0.25f)
                lastAt = ns
                // State is written only on a real change, so a settled value does not trigger
                // recomposition.
                val before = smoother.value
                val nextHeading = smoother.step(targetState.value, dt)
                if (nextHeading != before) shownHeading = nextHeading
                // Uses the target as the start point while shownZoom is still NaN.
                val current = if (shownZoom.isNaN()) zoomTarget.value else shownZoom
                val stepped = AutoZoom.ease(current, zoomTarget.value, dt)
                if (stepped != shownZoom) shownZoom = stepped
            }
            // Sleep once the image has fully converged so it stops
            // invalidating every frame.
            if (smoother.settled(targetState.value) && shownZoom == zoomTarget.value) {
                // Polls every 120 ms until a target moves again.
                delay(120)
                // Resetting lastAt makes the first frame after the pause use dt = 0, so the sleep
                // is not counted as elapsed time.
                lastAt = 0L
            }
        }
    }

    // Apply the keep-screen-on choice while this view is shown; cleared
    // again when it leaves.
    val view = LocalView.current
    // Keyed on the setting, so a toggle disposes the previous effect and applies the new value.
    DisposableEffect(ui.keepScreenOn) {
        view.keepScreenOn = ui.keepScreenOn
        KeepScreenOnDisposable(view)
    }

    // ----- Pan / center -----
    var pan by remember { mutableStateOf<Pair<Double, Double>?>(null) } // world-unit offset
    // Last in-coverage position; outside coverage the map stays where it was.
    val center = remember {
        // A one-slot array is mutated during composition without causing recomposition.
        // fallbackCenter.first goes through Mercator.x, as fix.lon does below, so the pair is read
        // as (lon, lat).
        arrayOf(Mercator.x(fallbackCenter.first) to Mercator.y(fallbackCenter.second))
    }
    if (inCoverage) {
        // fix is non-null here because inCoverage already checked it.
        center[0] = Mercator.x(fix!!.lon) to Mercator.y(fix.lat)
    }
    val (baseCx, baseCy) = center[0]
    // A user pan is an offset from the followed center, so the map keeps moving with the user
    // while panned.
    val cx = pan?.let { baseCx + it.first } ?: baseCx
    val cy = pan?.let { baseCy + it.second } ?: baseCy

    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .clipToBounds()
            .background(Color(0xFF070B09))
    ) {
        val widthPx = constraints.maxWidth.toFloat()
        val heightPx = constraints.maxHeight.toFloat()
        // The viewport below is a square of side coverSide. Pass 1 centers that square on the
        // anchor (ax, ay) and then rotates it, so its side decides whether the screen corners stay
        // covered when turned.
        val frame = AheadFrame.forSize(widthPx, heightPx, heading)
        // Example: 1000×700 px is wide because 1000 > 875, and the list is then limited to half
        // the width, at most 460 dp.
        val wide = widthPx > 1.25f * heightPx
        val coverSide = frame.coverSide
        val viewport = Viewport(cx, cy, shownZ, coverSide, coverSide, density)
        // Read by the pointer handlers, which are installed once with a Unit key.
        val frameState = rememberUpdatedState(frame)
        val viewportState = rememberUpdatedState(viewport)

        var tileRev by remember { mutableIntStateOf(0) }
        val packState by PackStore.state.collectAsState()
        // The center is rounded to 1/2000 of a world unit and the zoom to a whole level (14.4
        // gives 14), so small moves and eased zoom steps reuse the same tile and label lists.
        val tileKey = Triple(
            Math.round(viewport.cx * 2000.0), Math.round(viewport.cy * 2000.0),
            Math.round(viewport.zoom)
        )
        // Tiles are listed from zoom 13 and labels from zoom 15. Keys with nothing loaded in
        // PackStore are skipped until a later load bumps tileRev.
        val tiles = remember(tileKey, tileRev, packState) {
            val pack = PackStore.pack
            if (pack == null || viewport.zoom < 13.0) emptyList()
            else {
                val keys = pack.tilesFor(viewport.visible(0f), 40)
                buildList { for (k in keys) PackStore.tiles[k]?.let { addAll(it) } }
            }
        }
        val labels = remember(tileKey, tileRev, packState) {
            val pack = PackStore.pack
            if (pack == null || viewport.zoom < 15.0) emptyList()
            else {
                val keys = pack.tilesFor(viewport.visible(0f), 40)
                buildList { for (k in keys) PackStore.labels[k]?.let { addAll(it) } }
            }
        }
        LaunchedEffect(tileKey, packState) {
            // When the load reports new data, tileRev changes and both lists above are rebuilt.
            if (aheadMapLoad(viewport)) tileRev++
        }

        // Cluster in the UNROTATED world frame, then project rotated. The
        // grid therefore stays stable as you turn; only its screen position
        // rotates.
        val clusterKey = Triple(
            Math.round(viewport.cx * 4000.0), Math.round(viewport.cy * 4000.0),
            Math.round(viewport.zoom * 4)
        )
        // Clusters use a 44 dp radius in pixels and are recomputed only when the finer key (1/4000
        // unit, quarter-zoom steps), the points or the square size change. Projection to screen
        // and culling with a 40 px margin run on every recomposition.
        val clustered = remember(clusterKey, points, coverSide) {
            Clusterer.cluster(points, viewport, density * 44f)
        }.map { cl ->
            val (sx, sy) = frame.toScreen(cl.sx, cl.sy)
            cl.copy(sx = sx, sy = sy)
        }.filter { cl ->
            cl.sx > -40f && cl.sy > -40f &&
                cl.sx < widthPx + 40f && cl.sy < heightPx + 40f
        }
        // Lets the tap handler hit-test against the clusters currently on screen.
        val clusterState = rememberUpdatedState(clustered)

        // Traffic points in screen space (for hit-testing + drawing).
        val trafficOnScreen = traffic.mapNotNull { t ->
            val la = t.lat ?: return@mapNotNull null
            // Items lacking either coordinate are dropped and are neither drawn nor tappable.
            val lo = t.lon ?: return@mapNotNull null
            // Mercator gives world units, the viewport maps them into the cover square, and
            // frame.toScreen turns that into real screen pixels.
            val (sx, sy) = frame.toScreen(viewport.toScreenX(Mercator.x(lo)),
                viewport.toScreenY(Mercator.y(la)))
            t to Pair(sx, sy)
        }
        val trafficState = rememberUpdatedState(trafficOnScreen)

        // Your position + steering arrow (screen space, un-rotated).
        val youScreen: Pair<Float, Float>? = fix?.let {
            // Null when the location is not to be shown or lies outside coverage; then neither the
            // marker nor the wedge is drawn.
            if (loc.shown && Coverage.contains(it.lat, it.lon)) {
                frame.toScreen(viewport.toScreenX(Mercator.x(it.lon)),
                    viewport.toScreenY(Mercator.y(it.lat)))
            } else null
        }

        // One range is shared by the wedge and the list, so both describe the same distance.
        val rangeM = AutoZoom.listRangeM(speedForZoom)

        // ===== Pass 1: the ROTATED, oversized basemap =====
        Canvas(
            Modifier
                .fillMaxSize()
                .semantics {
                    contentDescription =
                        "Ahead view: map turned so your direction is up, ${points.size} reported camera locations on the map"
                }
                .pointerInput(Unit) {
                    // Pan and tap are separate detectors. Both zoom paths only set manual, which
                    // also starts the delayed save.
                    aheadPanInput(frameState, viewportState, pan = { pan },
                        setPan = { pan = it },
                        onZoom = { manual = it })
                }
                .pointerInput(Unit) {
                    aheadTapInput(viewportState, onZoom = { manual = it },
                        onTraffic = onTraffic, onOpenPoint = onOpenPoint,
                        onChoose = onChoose, trafficOnScreen = { trafficState.value },
                        clustered = { clusterState.value })
                }
        ) {
            // Rotating by -heading about the anchor puts the travel direction at screen-up. The
            // translate centers the coverSide square on that anchor.
            withTransform({
                rotate(-heading, Offset(frame.ax, frame.ay))
                translate(
                    left = frame.ax - coverSide / 2f,
                    top = frame.ay - coverSide / 2f
                )
            }) {
                drawBasemap(base, viewport, density, tiles, labels, heading)
            }

            // ===== Pass 2: UNROTATED overlays (words never tumble) =====
            // Listed-range wedge (centered on the heading ray). In
            // north-up the wedge still marks the real pointing ray.
            if (youScreen != null && sel.deg != null && live) {
                // Meters to pixels: rangeM / (cos(lat) × 40,075,016.686 m) is a fraction of the
                // world width, then scaled. At 60°, 1000 m gives 1000 / 20,037,508 ≈ 5.0e-5 of the
                // world. The result is capped at 1.5× screen height.
                val rangePx = (rangeM /
                    (cos(Math.toRadians(fix!!.lat)) * 40_075_016.686) * viewport.scale)
                    .toFloat().coerceAtMost(heightPx * 1.5f)
                // In ahead-up the heading is near sel.deg, so rel ≈ 0 and the wedge points
                // straight up. In north-up the heading is 0, so the wedge points along the true
                // heading.
                val rel = sel.deg - heading
                val a0 = Math.toRadians((rel - AheadPolicy.CONE_HALF_DEG).toDouble())
                val a1 = Math.toRadians((rel + AheadPolicy.CONE_HALF_DEG).toDouble())
                val (yx, yy) = youScreen
                val wedge = Path().apply {
                    moveTo(yx, yy)
                    // Screen y grows downward, so y subtracts cos to reach points above the
                    // marker.
                    lineTo(sin(a0).toFloat() * rangePx + yx,
                        yy - cos(a0).toFloat() * rangePx)
                    lineTo(yx + sin(a1).toFloat() * rangePx,
                        yy - rangePx * cos(a1).toFloat())
                    close()
                }
                // Faint fill first, then a thin outline drawn over it.
                drawPath(wedge, color = YouColor.copy(alpha = 0.07f))
                drawPath(wedge, color = YouColor.copy(alpha = 0.25f),
                    style = Stroke(width = 1f * density))
            }

            // Camera clusters (unrotated discs).
            drawClusters(clustered, density)

            // Traffic points on the road, unrotated triangles.
            trafficOnScreen.forEach { (t, sp) ->
                val s = 7f * density
                val (x, y) = sp
                // Triangles farther than their own size past any screen edge are skipped.
                if (x < -s || y < -s || x > widthPx + s || y > heightPx + s) return@forEach
                val tri = Path().apply {
                    moveTo(x, y - s * 1.25f)
                    lineTo(x + s, y + s * 0.8f)
                    lineTo(x - s, y + s * 0.8f)
                    close()
                }
                drawPath(tri, color = color(t.kind))
                drawPath(tri, color = Color(0xE0070B09), style = Stroke(1.2f * density))
            }

            // "You" — heading arrow if we have direction, dot if not.
            if (youScreen != null) {
                drawAheadYou(youScreen, viewport, loc, sel, heading, density)
            }
        }

        // ===== Controls overlay =====
        // Top-left: mode chip + GPS-state call-to-action (never auto-prompt).
        Column(
            Modifier
                .align(Alignment.TopStart)
                .padding(start = 8.dp, top = 8.dp, end = 64.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Three cases: north-up adds the heading when one exists; no source explains the
            // fallback; the last case expects a source other than NONE to come with a degree.
            val label = when {
                ui.northUp -> "NORTH UP" + (sel.deg?.let {
                    " · heading ${it.toInt()}° ${CompassMath.cardinal(it)}"
                } ?: "")
                sel.source == HeadingSource.NONE ->
                    "NO HEADING YET · north up " +
                        "(start walking, or the compass is unavailable)"
                else -> "AHEAD UP · ${sel.deg!!.toInt()}° ${CompassMath.cardinal(sel.deg)} " +
                    "· ${sel.source.label}"
            }
            Text(label, style = MonoSmall.copy(fontSize = 10.sp,
                color = if (sel.source == HeadingSource.NONE) Tac.amber else Tac.green),
                maxLines = 2,
                modifier = Modifier
                    .background(Tac.bg.copy(alpha = 0.88f), RoundedCornerShape(6.dp))
                    .padding(horizontal = 8.dp, vertical = 4.dp)
                    .semantics { contentDescription = "Heading: $label" })
            // GPS is never started without this tap. With GPS on, a LocationChip shows only while
            // status is not LIVE.
            if (!followOn) {
                Text("Location is off. Tap to start GPS (this screen only, stops when you leave EzRadar).",
                    fontSize = 12.sp, color = Tac.bg,
                    modifier = Modifier
                        .background(Tac.amber, RoundedCornerShape(6.dp))
                        .clickable(onClick = onStartGps)
                        .padding(horizontal = 8.dp, vertical = 6.dp))
            } else if (loc.status != LocStatus.LIVE) {
                LocationChip(loc, Modifier)
            }
        }

        // Right column: control stack.
        Column(
            Modifier
                .align(Alignment.TopEnd)
                .fillMaxHeight()
                .padding(top = 8.dp, end = 8.dp, bottom = 8.dp),
            horizontalAlignment = Alignment.End
        ) {
            // weight(fill = false) plus scrolling lets the buttons scroll on short screens while
            // the Center button below stays outside the scroll.
            Column(
                Modifier
                    .weight(1f, fill = false)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.End
            ) {
                AheadBtn("Map", "Exit Ahead view, back to the normal map", onExit) { }
                AheadBtn(
                    if (ui.northUp) "N up" else "Ahead",
                    if (ui.northUp) "North up. Tap for direction-of-travel up."
                    else "Direction of travel up. Tap for north up.",
                    { onUi(ui.copy(northUp = !ui.northUp)) },
                    northArrowContent(heading)
                )
                // Steps from the eased, shown zoom, not the target. Example: shown 14.3 gives
                // manual 15.3.
                AheadBtn(null, "Zoom in",
                    { manual = (shownZ + 1.0).coerceAtMost(Viewport.MAX_ZOOM) }) {
                    ZoomGlyph(true)
                }
                AheadBtn(null, "Zoom out",
                    { manual = (shownZ - 1.0).coerceAtLeast(AHEAD_MIN_ZOOM) }) {
                    ZoomGlyph(false)
                }
                if (manual != null) {
                    // Clears the manual zoom locally and saves null at once, so speed-based zoom
                    // resumes on the next composition.
                    AheadBtn("Auto",
                        "Zoom is manual. Tap to go back to automatic zoom by speed.",
                        { manual = null; onUi(ui.copy(manualZoom = null)) }) { }
                }
                AheadBtn(
                    if (ui.keepScreenOn) "Awake" else "Sleep",
                    if (ui.keepScreenOn) "Screen stays on while this view is open. Tap to allow normal screen timeout."
                    else "Normal screen timeout. Tap to keep the screen on.",
                    { onUi(ui.copy(keepScreenOn = !ui.keepScreenOn)) },
                    keepScreenOnIconContent(ui)
                )
            }
            // Present only while panned; clearing pan brings the map back to the followed center.
            if (pan != null) {
                Spacer(Modifier.height(6.dp))
                AheadBtn("Center", "You moved the map. Tap to re-center on you.",
                    { pan = null }) { }
            }
        }

        // Bottom-left: the ahead list.
        AheadStrip(
            points = points, traffic = traffic, ui = loc, followOn = followOn,
            sel = sel, northUp = ui.northUp, rangeM = rangeM,
            onOpenPoint = onOpenPoint, onTraffic = onTraffic,
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(start = 6.dp, end = 64.dp, bottom = 6.dp)
                .widthIn(max = if (wide) with(LocalDensity.current) { (widthPx * 0.5f).toDp() }
                    .coerceAtMost(460.dp)
                else 460.dp)
        )
    }
}

/**
 * 44 dp circular button with an optional small label under it. The screen-reader description is
 * set on the circle, which is also the click target.
 */
@Composable
private fun AheadBtn(
    label: String?,
    desc: String,
    onClick: () -> Unit,
    icon: @Composable () -> Unit,
) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            Modifier
                .size(44.dp)
                .clip(CircleShape)
                .background(Tac.panel.copy(alpha = 0.92f))
                .border(1.dp, Tac.green.copy(alpha = 0.35f), CircleShape)
                .clickable(role = Role.Button, onClick = onClick)
                .semantics { contentDescription = desc },
            contentAlignment = Alignment.Center
        ) { icon() }
        if (label != null) {
            Text(label, fontSize = 9.sp, color = Tac.green,
                modifier = Modifier
                    .background(Tac.bg.copy(alpha = 0.75f), RoundedCornerShape(3.dp))
                    .padding(horizontal = 3.dp))
        }
    }
}

/**
 * Rotating by -rotation counters a map turned by the heading, so the red tip keeps pointing at
 * north. sp is half the smaller side, so the tip reaches the canvas edge.
 */
@Composable
internal fun NorthArrow(rotation: Float) {
    Canvas(Modifier.size(26.dp)) {
        val cc = Offset(size.width / 2f, size.height / 2f)
        val sp = size.minDimension / 2f
        rotate(-rotation, cc) {
            val up = Path().apply {
                moveTo(cc.x, cc.y - sp); lineTo(cc.x - sp * 0.35f, cc.y + sp * 0.1f)
                lineTo(cc.x + sp * 0.35f, cc.y + sp * 0.1f); close()
            }
            drawPath(up, Tac.red)
            val down = Path().apply {
                moveTo(cc.x, cc.y + sp * 0.8f); lineTo(cc.x - sp * 0.3f, cc.y + sp * 0.1f)
                lineTo(cc.x + sp * 0.3f, cc.y + sp * 0.1f); close()
            }
            drawPath(down, Tac.gray)
        }
    }
}

/** "You" marker: an arrow when a heading exists and the fix is usable, a dot otherwise. */
private fun DrawScope.drawAheadYou(
    p: Pair<Float, Float>,
    vq: Viewport,
    u: LocUi,
    sel: HeadingPick,
    mapHeading: Float,
    density: Float,
) {
    // Without a fix nothing is drawn.
    val fix = u.fix ?: return
    val (x, y) = p
    val c = Offset(x, y)
    // Unlike the list, APPROXIMATE still counts as current here; any other status draws in gray.
    val isLive = u.status == LocStatus.LIVE || u.status == LocStatus.APPROXIMATE
    val base = if (isLive) YouColor else Color(0xFF8A9A92)

    // HONEST accuracy halo, clamped so it never floods the screen.
    fix.accuracyM?.let { acc ->
        val pxR = accuracyRadiusPx(vq, fix.lat, acc).coerceAtMost(4000f)
        if (pxR > 8f * density) {
            drawCircle(base.copy(alpha = 0.13f), radius = pxR, center = c)
            drawCircle(base.copy(alpha = 0.5f), radius = pxR, center = c,
                style = Stroke(1f * density))
        }
    }

    val deg = sel.deg
    // The arrow needs both a picked heading and a current status; otherwise the dot is drawn.
    if (deg != null && isLive) {
        // Rotate relative to the map heading so the arrow points the true
        // heading (straight up in ahead-up).
        rotate(deg - mapHeading, pivot = c) {
            // Tip at 1.3 units above the center, notch 0.45 below, wings at 1 unit. A dark wide
            // stroke, a white narrower stroke and then the fill give a layered outline.
            val u0 = 13f * density
            val arrow = Path().apply {
                moveTo(c.x, c.y - u0 * 1.3f); lineTo(c.x + u0, c.y + u0)
                lineTo(c.x, c.y + u0 * 0.45f); lineTo(c.x - u0, c.y + u0); close()
            }
            drawPath(arrow, Color.Black.copy(alpha = 0.5f),
                style = Stroke(4f * density))
            drawPath(arrow, Color.White, style = Stroke(2.2f * density))
            drawPath(arrow, base)
        }
    } else {
        // Three stacked circles, 10, 8.5 and 6.5 dp, make a dark rim, white ring and colored core.
        drawCircle(Color.Black.copy(alpha = 0.5f), radius = 10f * density, center = c)
        drawCircle(Color.White, radius = 8.5f * density, center = c)
        drawCircle(base, radius = 6.5f * density, center = c)
    }
}

@Composable
private fun AheadStrip(
    points: List<CameraPoint>,
    traffic: List<TrafficItem>,
    ui: LocUi,
    followOn: Boolean,
    sel: HeadingPick,
    northUp: Boolean,
    rangeM: Double,
    onOpenPoint: (CameraPoint) -> Unit,
    onTraffic: (TrafficItem) -> Unit,
    modifier: Modifier,
) {
    // Branch order decides the message: GPS off, then approximate, stale, outside coverage, and
    // only then the list; no fix or WAITING falls to the last branch.
    val fix = ui.fix
    val live = ui.status == LocStatus.LIVE
    Column(
        modifier
            .background(Tac.bg.copy(alpha = 0.9f), RoundedCornerShape(8.dp))
            .padding(horizontal = 8.dp, vertical = 6.dp)
    ) {
        // Without a heading the header says "all around", matching the full-circle filter below.
        val hdr = "AHEAD " + (if (sel.deg != null) "±35°" else "all around") +
            " · next ${AlertText.distance(rangeM).removePrefix("~")} · reported locations, NOT live detection"
        Text(hdr, style = MonoSmall.copy(fontSize = 9.sp, color = Tac.amber),
            maxLines = 2)
        if (!followOn) {
            Text("GPS is off, so nothing is listed.", fontSize = 12.sp, color = Tac.gray)
        } else if (fix != null && ui.status != LocStatus.WAITING) {
            if (ui.status == LocStatus.APPROXIMATE) {
                Text(
                    "Approximate location only (1–3 km off), so there's no ahead list. " +
                        "Allow Precise location for EzRadar.",
                    fontSize = 12.sp, color = Tac.amber)
            } else if (!live) {
                // Age is shown in whole seconds, e.g. 12,345 ms shows 12 s; a missing age shows 0.
                Text("GPS fix is NOT current (${(ui.ageMs ?: 0L) / 1000} s old), " +
                    "list paused until it's live again.", fontSize = 12.sp, color = Tac.amber)
            } else if (!Coverage.contains(fix.lat, fix.lon)) {
                Text("You're outside the offline California data.",
                    fontSize = 12.sp, color = Tac.amber)
            } else {
                val deg = sel.deg
                // With no heading a 180° half-angle covers every direction and the bearing 0 is
                // only a placeholder.
                val ahead = ForwardCone.filter(
                    points, { it.lat }, { it.lon }, fix.lat, fix.lon,
                    deg ?: 0f, rangeM, if (deg == null) 180f else AheadPolicy.CONE_HALF_DEG)
                val tAhead = ForwardCone.filter(
                    traffic, { it.lat }, { it.lon }, fix.lat, fix.lon,
                    deg ?: 0f, rangeM, if (deg == null) 180f else AheadPolicy.CONE_HALF_DEG, 2)
                // The empty message appears only when both lists are empty.
                if (ahead.isEmpty() && tAhead.isEmpty()) {
                    Text(
                        "Nothing reported ${if (deg == null) "nearby" else "ahead"} " +
                            "within ${AlertText.distance(rangeM).removePrefix("~")}.",
                        fontSize = 12.sp, color = Tac.green)
                }
                ahead.forEach { r ->
                    val pt = r.item
                    val col = color(pt.group)
                    // Left/right side text is blank without a heading. A missing subtitle falls
                    // back to the title.
                    AheadRow(col,
                        AlertText.distance(r.distanceM),
                        if (deg == null) "" else r.side,
                        AlertCats.noun(pt), pt.subtitle.ifEmpty { pt.title }) {
                        onOpenPoint(pt)
                    }
                }
                tAhead.forEach { r ->
                    val t = r.item
                    AheadRow(color(t.kind),
                        AlertText.distance(r.distanceM),
                        if (deg == null) "" else r.side,
                        t.title, t.location) { onTraffic(t) }
                }
                // In north-up the map is not turned, yet the list above was still filtered by
                // heading.
                if (northUp && deg != null) {
                    Text("List uses your heading even in north-up.",
                        style = MonoSmall.copy(fontSize = 9.sp))
                }
            }
        } else {
            Text(
                "Waiting for a live GPS fix… list starts once you have one.",
                fontSize = 12.sp, color = Tac.amber)
        }
    }
}

@Composable
private fun AheadRow(
    col: Color,
    dist: String,
    side: String,
    kind: String,
    loc: String,
    onTap: () -> Unit,
) {
    // The fixed 72 dp distance column keeps rows aligned, and the text column takes the rest, cut
    // with an ellipsis. The screen-reader text joins distance, side, kind and place.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onTap)
            .padding(vertical = 3.dp)
            .semantics { contentDescription = "$dist $side: $kind, $loc" },
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(Modifier.size(10.dp).background(col, RoundedCornerShape(5.dp)))
        Column(Modifier.padding(start = 6.dp, end = 6.dp).width(72.dp)) {
            Text(dist, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                color = Tac.text, maxLines = 1)
            if (side.isNotEmpty()) Text(side, style = MonoSmall.copy(fontSize = 9.sp,
                color = YouColor), maxLines = 1)
        }
        Column(Modifier.weight(1f)) {
            Text(kind, fontSize = 12.sp, color = Tac.text,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (loc.isNotEmpty()) Text(loc, style = MonoSmall.copy(fontSize = 9.sp),
                maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}
