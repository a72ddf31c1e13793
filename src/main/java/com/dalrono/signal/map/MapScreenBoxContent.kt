/*
 * Renders the map screen inside a size-constrained box from state holders and callbacks that the
 * caller owns. A viewport is settled first, and effects then apply pending centering,
 * follow-camera moves, traffic refreshes and detail-pack ticks. When the ahead flag is set,
 * rendering is handed to AheadMap and the function returns early. Otherwise a canvas draws the
 * basemap and overlays, with controls, chips, legend, attribution, the live camera view and the
 * traffic list on top. Interaction writes back into the shared MutableState fields, and the next
 * recomposition reads the new values.
 */
package com.dalrono.signal.map

import android.content.Context
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CenterFocusStrong
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.Radio
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalrono.signal.online.DistrictBox
import com.dalrono.signal.online.GeoBox
import com.dalrono.signal.online.KeyStatus
import com.dalrono.signal.online.Online
import com.dalrono.signal.online.OnlinePrefs
import com.dalrono.signal.online.StateBoxes
import com.dalrono.signal.online.TrafficDistricts
import com.dalrono.signal.online.TrafficItem
import com.dalrono.signal.online.TrafficKind
import com.dalrono.signal.online.TrafficRepo
import com.dalrono.signal.online.TrafficState
import com.dalrono.signal.ui.CompassReading
import com.dalrono.signal.ui.Tac
import com.dalrono.signal.ui.MonoSmall
import com.dalrono.signal.ui.rememberCompassReading

/**
 * Holds no mutable state of its own: every value that changes lives in a MutableState,
 * MutableIntState or State passed in, so the caller keeps it across recompositions and sees every
 * write made here.
 */
class MapScreenBoxContent(
    private val savedView: MutableState<Triple<Double, Double, Double>?>,
    private val density: Float,
    private val initialCenter: Pair<Double, Double>?,
    private val initialZoom: Double?,
    private val panBox: WorldBox,
    private val modeState: MutableState<FollowMode>,
    private val online: OnlinePrefs,
    private val foreground: Boolean,
    private val trafficOverride: TrafficState?,
    private val trafficRepo: TrafficRepo,
    private val base: Basemap,
    private val visiblePts: List<CameraPoint>,
    private val compassOverride: CompassReading?,
    private val aheadUiOverride: AheadUi?,
    private val ctx: Context,
    private val aheadOnState: MutableState<Boolean>,
    private val followOnState: MutableState<Boolean>,
    private val onNeedLocationPermission: () -> Unit,
    private val declinationOverride: Float?,
    private val layers: MapLayers,
    private val goTarget: GoTarget?,
    private val live: LiveLocation?,
    private val now: Long,
    private val vpState: MutableState<Viewport?>,
    private val pendingCenterState: MutableState<GoTarget?>,
    private val locState: MutableState<LocUi>,
    private val districtBoxes: List<DistrictBox>,
    private val keyStatus: State<KeyStatus>,
    private val ctKeyStatus: State<KeyStatus>,
    private val nyKeyStatus: State<KeyStatus>,
    private val trafficTick: MutableIntState,
    private val trafficState: MutableState<TrafficState>,
    private val aheadUiState: MutableState<AheadUi>,
    private val livePointState: MutableState<CameraPoint?>,
    private val selectedState: MutableState<CameraPoint?>,
    private val choicesState: MutableState<List<CameraPoint>?>,
    private val trafficSelState: MutableState<TrafficItem?>,
    private val clusterIndex: ClusterIndex,
    private val packTick: MutableIntState,
    private val packState: State<PackStore.State>,
    private val onGoTarget: (GoTarget?) -> Unit,
    private val showFeedsState: MutableState<Boolean>,
    private val showFeedNoticeState: MutableState<Boolean>,
    private val showGoToState: MutableState<Boolean>,
    private val showLayersState: MutableState<Boolean>,
    private val cams: CameraData,
    private val onOverlayBounds: ((String, Rect) -> Unit)?,
    private val focusState: MutableState<PanFocus?>,
    private val showAlprStatesState: MutableState<Boolean>,
    private val showTrafficListState: MutableState<Boolean>,
    private val legendCounts: List<Pair<CamGroup, Int>>,
    private val showSourcesState: MutableState<Boolean>
) {
    // Declared as a member extension, so a caller needs both an instance of this class and a
    // BoxWithConstraintsScope in scope to invoke it; the scope supplies the constraints that size
    // the viewport.
    @Composable
    fun BoxWithConstraintsScope.invoke() {
        // Width and height are in pixels; they are divided by density further down to get dp.
        val w = constraints.maxWidth.toFloat()
        val h = constraints.maxHeight.toFloat()

        // Keyed on the box size, so a resize or rotation reruns initViewport against the new
        // dimensions.
        LaunchedEffect(w, h) {
            initViewport(w, h, density, initialCenter, initialZoom, vpState, savedView)
        }

        // The stored viewport is used only if it was built for the current size. For example,
        // right after a rotation vpState still holds the old w and h, so the saved triple fills
        // the first three positional arguments at the new size until initViewport writes. With
        // neither available, the city overview is used, overridden by initialCenter as (lon, lat)
        // and initialZoom.
        val vp = vpState.value?.takeIf { it.w == w && it.h == h }
            ?: savedView.value?.let { Viewport(it.first, it.second, it.third, w, h, density) }
            ?: Viewport.cityOverview(w, h, density).let { base ->
                base.copy(
                    cx = initialCenter?.let { Mercator.x(it.first) } ?: base.cx,
                    cy = initialCenter?.let { Mercator.y(it.second) } ?: base.cy,
                    zoom = initialZoom ?: base.zoom
                )
            }

        // Restarts when a new pending target arrives or the box is resized; the vp captured at
        // launch is what applyPendingCenter works from.
        LaunchedEffect(pendingCenterState.value, w, h) {
            applyPendingCenter(pendingCenterState, vp, panBox, vpState)
        }

        // Read once here so it can serve both as an effect key and as the ahead fix below.
        val pendingFix = locState.value.fix

        // Any new fix, mode change or resize restarts the follow-camera update.
        LaunchedEffect(pendingFix, modeState.value, w, h) {
            followCamUpdate(vp, locState, modeState, vpState)
        }

        // A fix counts only while ahead mode is on and the location marker is shown; otherwise
        // traffic is scoped to the visible map.
        val aheadFix = if (aheadOnState.value && locState.value.shown) pendingFix else null
        // Rounded so small position jitter does not refetch traffic
        val aheadCell = aheadFix?.let { Math.round(it.lat * 50) to Math.round(it.lon * 50) }
        // aheadCell is on a 0.02 degree grid, so latitude 45.523 gives round(2276.15) = 2276, and
        // moving to 45.529 (2276.45) keeps the same cell and the same cached box. In ahead mode
        // the box spans 0.09 degrees of longitude and 0.07 degrees of latitude each side of the
        // fix; y0 takes the northern edge (lat + 0.07) because Mercator y grows southward.
        val vpKey = remember(vp.cx, vp.cy, vp.zoom, vp.w, vp.h, aheadCell) {
            val viewBox = if (aheadFix != null) WorldBox(
                Mercator.x(aheadFix.lon - 0.09), Mercator.y(aheadFix.lat + 0.07),
                Mercator.x(aheadFix.lon + 0.09), Mercator.y(aheadFix.lat - 0.07)
            ) else vp.visible(0f)
            // Yields the districts overlapping the box paired with the same box in degrees; the
            // southern latitude comes from y1 and the northern from y0.
            TrafficDistricts.inView(districtBoxes, Mercator.lat(viewBox.y1), Mercator.lat(viewBox.y0),
                Mercator.lon(viewBox.x0), Mercator.lon(viewBox.x1)) to
                GeoBox(Mercator.lat(viewBox.y1), Mercator.lat(viewBox.y0),
                    Mercator.lon(viewBox.x0), Mercator.lon(viewBox.x1))
        }
        val activeDistricts = vpKey.first
        val viewGeo = vpKey.second
        // One boolean per state box. Used as an effect key, so traffic refetches when a state
        // enters or leaves view, not on every pan inside it.
        val stateHits = listOf(
            StateBoxes.OREGON, StateBoxes.WASHINGTON, StateBoxes.IDAHO,
            StateBoxes.CONNECTICUT, StateBoxes.NEW_YORK, StateBoxes.MINNESOTA
        ).map { it.intersects(viewGeo) }
        // List equality is element by element, so the effect below restarts only when a toggle
        // flips or a key's version or saved flag changes.
        val tkey = listOf<Any?>(
            online.trafficOn, online.chp, online.lanes, online.chains, online.signs,
            online.oregon, online.orCams, online.waWz, online.idWz,
            online.connecticut, online.ctCams, online.newYork, online.nyCams, online.minnesota, online.mnCams,
            keyStatus.value.version, keyStatus.value.saved,
            ctKeyStatus.value.version, ctKeyStatus.value.saved,
            nyKeyStatus.value.version, nyKeyStatus.value.saved
        )
        // viewGeo is not a key: a pan that keeps the same districts and state hits reuses the
        // earlier fetch. Bumping trafficTick forces a rerun.
        LaunchedEffect(tkey, foreground, activeDistricts, trafficTick.intValue, stateHits) {
            refreshTraffic(trafficOverride, online, trafficRepo, foreground, trafficState, activeDistricts, viewGeo)
        }

        // Ahead mode replaces the whole map screen.
        if (aheadOnState.value) {
            // Traffic goes to the ahead view only while the traffic layer is enabled.
            val ambientTraffic = if (online.trafficOn) trafficState.value.items else emptyList()
            AheadMap(
                base, visiblePts, ambientTraffic, locState.value, followOnState.value,
                compassOverride ?: rememberCompassReading(), density, aheadUiState.value,
                { u: AheadUi ->
                    aheadUiState.value = u
                    // Preferences are written only when no override was injected, so an override's
                    // values are never persisted.
                    if (aheadUiOverride == null) AheadPrefs.save(ctx, u)
                },
                Pair(Mercator.lon(vp.cx), Mercator.lat(vp.cy)),
                {
                    // Leaving ahead mode snaps the camera back to centered if follow is still on.
                    aheadOnState.value = false
                    if (followOnState.value) {
                        modeState.value = FollowMode.CENTERED
                    }
                },
                {
                    // Asks for permission when it is missing but starts following either way.
                    if (!ctx.hasLocationPermission()) onNeedLocationPermission()
                    startFollow(followOnState, modeState)
                },
                { p: CameraPoint -> openPoint(online, livePointState, selectedState, p) },
                { choicesState.value = it },
                { trafficSelState.value = it },
                declinationOverride = declinationOverride
            )
            // Returning here skips every remember, effect and overlay below, so none of them run
            // while ahead mode is on.
            return
        }

        // The pointerInput blocks below are keyed on Unit and never restart, so they read these
        // updated-state wrappers to see the current values.
        val currentMode = rememberUpdatedState(modeState.value)
        // Recomputed only when the viewport or the visible point list changes.
        val clusters = remember(vp, visiblePts) { clusterIndex.clusters(vp) }
        val currentVp = rememberUpdatedState(vp)
        // Empty until a pack is loaded and zoom reaches 13. Otherwise the tiles covering the view
        // (the 40 is passed through to tilesFor) are looked up, and tiles not yet in
        // PackStore.tiles are skipped. packTick is a key so loaded tiles appear on the next
        // recomposition.
        val detailLines = remember(packTick.intValue, vp, packState.value) {
            val pkg = PackStore.pack ?: return@remember emptyList<DetailPack.PackLine>()
            if (vp.zoom < 13) return@remember emptyList<DetailPack.PackLine>()
            pkg.tilesFor(vp.visible(0f), 40).mapNotNull {
                PackStore.tiles[it]
            }.flatten()
        }
        // Same lookup as the detail lines, but labels start only at zoom 15.
        val labels = remember(packTick.intValue, vp, packState.value) {
            val pkg = PackStore.pack ?: return@remember emptyList<LabelLine>()
            if (vp.zoom < 15) return@remember emptyList<LabelLine>()
            pkg.tilesFor(vp.visible(0f), 40).mapNotNull {
                PackStore.labels[it]
            }.flatten()
        }
        // Keyed on whether zoom is at least 13, not on the zoom itself, so zooming within either
        // range triggers no extra refresh; panning still does.
        LaunchedEffect(vp.cx, vp.cy, vp.zoom >= 13.0, packState.value) {
            refreshPackTick(vp, packTick)
        }

        val currentClusters = rememberUpdatedState(clusters)
        val currentOnline = rememberUpdatedState(online)
        val currentTraffic = rememberUpdatedState(trafficState.value)
        val currentPanBox = rememberUpdatedState(panBox)
        // National pan limits allow zooming further out than the regional minimum.
        val zoomOut = rememberUpdatedState(if (panBox == NATIONAL_PAN_BOX) Viewport.NATIONAL_MIN_ZOOM else Viewport.MIN_ZOOM)
        // A fresh lambda is built each recomposition, so it is wrapped below for the long-lived
        // tap handler.
        val onPick = { p: CameraPoint -> openPoint(online, livePointState, selectedState, p) }
        val currentOnPick = rememberUpdatedState(onPick)

        // Both gesture handlers outlive recompositions; they write the new viewport and selections
        // back into the shared state.
        Canvas(modifier = Modifier
            .fillMaxSize()
            .semantics { contentDescription = "Offline map with ${visiblePts.size} reported camera locations" }
            .pointerInput(Unit) {
                detectPanZoom(currentMode, currentVp, zoomOut, currentPanBox, modeState, vpState)
            }
            .pointerInput(Unit) {
                detectTaps(currentMode, currentVp, zoomOut, currentPanBox, vpState, currentOnline, currentTraffic,
                    currentClusters, trafficSelState, currentOnPick, choicesState)
            }) {
            // Later draws paint over earlier ones, so the user and selected markers end up above
            // traffic, outlines and clusters.
            drawBasemap(base, vp, density, detailLines, labels)
            drawClusters(clusters, density)
            // The national outline layer takes precedence; western outlines are drawn only without
            // it.
            if (layers.osm) {
                drawNationalOutlines(vp, density)
            } else if (online.outOfStateOn) {
                drawWestOutlines(vp, density)
            }
            if (online.trafficOn) {
                drawTraffic(trafficState.value.items, vp, density)
            }
            if (goTarget != null) {
                drawSelected(vp, goTarget, density)
            }
            if (locState.value.shown) {
                drawYou(vp, locState.value, density)
            }
        }

        // ── Selected location annotation ──
        val target = goTarget
        // Shown only while a go-to target exists; it is copied to a local so the lambdas below
        // capture a non-null value.
        if (target != null) {
            Row(
                Modifier
                    .align(Alignment.TopStart)
                    .padding(8.dp)
                    .widthIn(max = 330.dp)
                    .background(Tac.bg.copy(alpha = 0.88f), RoundedCornerShape(6.dp))
                    .padding(start = 8.dp)
                    .semantics { contentDescription = "Selected location: ${target.title}" },
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(Modifier.size(10.dp).background(SelectedColor, RoundedCornerShape(5.dp)))
                // fill = false lets the text column shrink so a long title ellipsizes instead of
                // pushing the buttons off the row.
                Column(Modifier.weight(1f, fill = false).padding(horizontal = 6.dp, vertical = 4.dp), horizontalAlignment = Alignment.Start) {
                    Text("Selected location", style = MonoSmall.copy(color = SelectedColor, fontSize = 9.sp))
                    Text(target.title, color = Tac.text, fontSize = 12.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
                    Text(target.precision.label, maxLines = 2, style = MonoSmall.copy(fontSize = 9.sp))
                }
                // Setting the pending target restarts the effect keyed on it, which recenters the
                // map; the mode goes through onUserPan like a manual pan.
                TextButton(
                    onClick = {
                        pendingCenterState.value = target
                        modeState.value = FollowCam.onUserPan(modeState.value)
                    },
                    contentPadding = PaddingValues(horizontal = 6.dp)
                ) {
                    Text("Center")
                }
                // Clearing goes through the caller's callback rather than a local state write.
                TextButton(
                    onClick = { onGoTarget(null) },
                    contentPadding = PaddingValues(horizontal = 6.dp)
                ) {
                    Text("Clear")
                }
            }
        }

        // Map controls: two columns when the screen is too short for one
        val controlsHeight = h / density - 44f
        // Height available for controls in dp after a 44 dp reserve. For example, 1600 px at
        // density 2.0 gives 800 − 44 = 756 dp, and that value decides between one and two columns.
        val twoColumns = MapControls.twoColumns(controlsHeight)

        // Zooms by a factor of 2 about the screen center, limited by the current minimum zoom; the
        // vp used is the one from this composition.
        val onZoomIn = {
            vpState.value = vp.zoomAbout(2f, vp.w / 2, vp.h / 2, zoomOut.value)
        }
        val onZoomOut = {
            vpState.value = vp.zoomAbout(0.5f, vp.w / 2, vp.h / 2, zoomOut.value)
        }
        // Counts as a user pan so follow stops centering, then fits the lower 48 box in national
        // mode or the state overview otherwise.
        val onShowAll = {
            modeState.value = FollowCam.onUserPan(modeState.value)
            vpState.value = if (panBox == NATIONAL_PAN_BOX) {
                Viewport.fit(LOWER48_BOX, vp.w, vp.h, density, Viewport.NATIONAL_MIN_ZOOM)
            } else {
                Viewport.stateOverview(vp.w, vp.h, density)
            }
        }
        // The scanner feeds open only after their notice has been accepted once; until then the
        // notice is shown instead.
        val onFeeds = {
            if (ScannerFeedPrefs.noticeAccepted(ctx)) {
                showFeedsState.value = true
            } else {
                showFeedNoticeState.value = true
            }
        }
        // Ensures follow is running and centered before ahead mode opens; permission is requested
        // if missing but the flow continues.
        val onAhead = {
            if (!ctx.hasLocationPermission()) onNeedLocationPermission()
            if (!followOnState.value) {
                startFollow(followOnState, modeState)
            } else {
                modeState.value = FollowMode.CENTERED
            }
            aheadOnState.value = true
        }
        // The button's appearance and tap action both derive from follow state, mode and location
        // status.
        val followBtn = FollowBtn.of(followOnState.value, modeState.value, locState.value.status)
        val onFollowTap: () -> Unit = {
            when (followBtn.tap) {
                FollowBtn.Tap.START -> {
                    if (!ctx.hasLocationPermission()) onNeedLocationPermission()
                    startFollow(followOnState, modeState)
                }
                FollowBtn.Tap.STOP -> stopFollow(live, followOnState, modeState)
                FollowBtn.Tap.RESUME -> modeState.value = FollowMode.CENTERED
                // Without permission, retry asks for it; otherwise the live source is stopped and
                // started again, and nothing happens when live is null.
                FollowBtn.Tap.RETRY -> if (locState.value.status == LocStatus.NO_PERMISSION) {
                    onNeedLocationPermission()
                } else {
                    live?.let {
                        it.stop()
                        it.start()
                    }
                }
            }
        }

        // Two narrow columns for short screens: navigation and zoom controls on the left, feeds,
        // ahead and follow on the right.
        if (twoColumns) {
            Row(
                Modifier.align(Alignment.TopEnd).padding(top = 8.dp, end = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.End) {
                    MapBtn(Icons.Filled.Search, "Go to location (address or coordinates)", { showGoToState.value = true })
                    MapBtn(Icons.Filled.Layers, "Layers", { showLayersState.value = true })
                    MoreMapControls(onZoomIn, onZoomOut, onShowAll)
                }
                Column(horizontalAlignment = Alignment.End) {
                    MapBtn(Icons.Filled.Radio, "Nearby scanner feeds", { onFeeds() })
                    Spacer(Modifier.height(6.dp))
                    AheadEntryButton({ onAhead() })
                    Spacer(Modifier.height(6.dp))
                    FollowButton(followBtn, { onFollowTap() }, { stopFollow(live, followOnState, modeState) })
                }
            }
        } else {
            // In the single column only the upper group scrolls; weight with fill = false lets it
            // shrink so feeds, ahead and follow stay pinned at the bottom.
            Column(
                Modifier
                    .align(Alignment.TopEnd)
                    .fillMaxHeight()
                    .padding(top = 8.dp, end = 8.dp, bottom = 36.dp),
                horizontalAlignment = Alignment.End
            ) {
                Column(
                    Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalAlignment = Alignment.End
                ) {
                    MapBtn(Icons.Filled.Search, "Go to location (address or coordinates)", { showGoToState.value = true })
                    MapBtn(Icons.Filled.Layers, "Layers", { showLayersState.value = true })
                    // With enough height the zoom buttons appear inline; otherwise they are folded
                    // into MoreMapControls.
                    if (MapControls.zoomInline(controlsHeight)) {
                        MapBtn(Icons.Filled.Add, "Zoom in", { onZoomIn() })
                        MapBtn(Icons.Filled.Remove, "Zoom out", { onZoomOut() })
                        MapBtn(Icons.Filled.CenterFocusStrong, "Show all of California", { onShowAll() })
                    } else {
                        MoreMapControls(onZoomIn, onZoomOut, onShowAll)
                    }
                }
                Spacer(Modifier.height(6.dp))
                MapBtn(Icons.Filled.Radio, "Nearby scanner feeds", { onFeeds() })
                Spacer(Modifier.height(6.dp))
                AheadEntryButton({ onAhead() })
                Spacer(Modifier.height(6.dp))
                FollowButton(followBtn, { onFollowTap() }, { stopFollow(live, followOnState, modeState) })
            }
        }

        // Keeps top chips clear of the control columns: 112 dp beside two columns, 60 dp beside
        // one.
        val rightInset = (if (twoColumns) 112 else 60).dp
        // Chips drop below the selected-location row (64 dp) and the location chip (44 dp). With
        // both shown they start at 108 dp.
        val topInset = (if (goTarget != null) 64.dp else 8.dp) + (if (followOnState.value) 44.dp else 0.dp)

        // Placed under the selected-location row when one is shown, and kept clear of the controls
        // by rightInset.
        if (followOnState.value) {
            LocationChip(
                locState.value,
                Modifier
                    .align(Alignment.TopCenter)
                    .padding(start = 8.dp, top = if (goTarget != null) 64.dp else 8.dp, end = rightInset)
            )
        }

        if (online.trafficOn || online.outOfStateOn || layers.osm) {
            Column(Modifier.align(Alignment.TopStart).padding(top = topInset, end = rightInset)) {
                if (layers.osm) {
                    AlprStatesChip(cams, Modifier.padding(start = 8.dp, bottom = 4.dp), { showAlprStatesState.value = true })
                }
                if (online.outOfStateOn) {
                    // Picking a state records the focus, stops follow centering and fits that
                    // state's box. The result is clamped to the national pan box with the national
                    // layer on, or otherwise to the traffic pan box for the enabled regions and
                    // focus.
                    GoToStateChips(
                        online,
                        Modifier.onGloballyPositioned { c -> onOverlayBounds?.invoke("goto", c.boundsInRoot()) },
                        { _, box, f ->
                            focusState.value = f
                            modeState.value = FollowCam.onUserPan(modeState.value)
                            vpState.value = Viewport.fit(geoBoxWorld(box), vp.w, vp.h, density)
                                .clampTo(
                                    if (layers.osm) NATIONAL_PAN_BOX
                                    else trafficPanBox(online.westOn, online.eastOn, online.midwestOn, f)
                                )
                        }
                    )
                }
                // Adds a 4 dp gap only when the state chips sit above it.
                if (online.trafficOn) {
                    TrafficChip(
                        trafficState.value,
                        now,
                        { showTrafficListState.value = true },
                        Modifier
                            .padding(start = 8.dp, top = if (online.outOfStateOn) 4.dp else 0.dp)
                            .onGloballyPositioned { c -> onOverlayBounds?.invoke("traffic", c.boundsInRoot()) }
                    )
                }
            }
        }

        // Legend, hidden while a live camera view is open
        if (livePointState.value == null) {
            // One row per camera group with its count, then the user marker, then the traffic
            // kinds that have located items.
            Column(
                Modifier
                    .align(Alignment.BottomStart)
                    .padding(start = 6.dp, end = 6.dp, bottom = 30.dp)
                    .background(Tac.bg.copy(alpha = 0.8f), RoundedCornerShape(6.dp))
                    .padding(6.dp)
            ) {
                legendCounts.forEach { (group, count) ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.size(8.dp).background(color(group), RoundedCornerShape(4.dp)))
                        Text(" ${group.label} ($count)", style = MonoSmall.copy(fontSize = 9.sp))
                    }
                }
                // Gray text marks a position that is shown but not from live GPS.
                if (locState.value.shown) {
                    Text(
                        if (locState.value.status == LocStatus.LIVE) "\u25cf you (live GPS)" else "\u25cf you (not current)",
                        style = MonoSmall.copy(
                            color = if (locState.value.status == LocStatus.LIVE) YouColor else Tac.gray,
                            fontSize = 9.sp
                        )
                    )
                }
                if (online.trafficOn) {
                    // Follows TrafficKind.entries order and lists only kinds with at least one
                    // item that has a latitude; items without coordinates are neither counted nor
                    // drawn.
                    TrafficKind.entries
                        .filter { kind -> trafficState.value.items.any { it.kind == kind && it.lat != null } }
                        .forEach { kind ->
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Box(Modifier.size(8.dp).background(color(kind), RoundedCornerShape(1.dp)))
                                val count = trafficState.value.items.count { it.kind == kind && it.lat != null }
                                Text(" ${kind.label} ($count)", style = MonoSmall.copy(fontSize = 9.sp))
                            }
                        }
                }
                // Hint shown when nothing would be drawn on the map.
                if (visiblePts.isEmpty() && !online.trafficOn) {
                    Text("No layers on. Tap Layers.", style = MonoSmall.copy(fontSize = 9.sp))
                }
            }
        }

        // Tapping the attribution opens the sources list.
        Text(
            "\u00a9 OpenStreetMap contributors \u00b7 city & Caltrans data \u00b7 Sources",
            Modifier
                .align(Alignment.BottomEnd)
                .padding(4.dp)
                .background(Tac.bg.copy(alpha = 0.8f))
                .clickable { showSourcesState.value = true }
                .padding(4.dp),
            style = MonoSmall.copy(color = Tac.text, fontSize = 9.sp)
        )

        val point = livePointState.value
        if (point != null) {
            val info = point.live
            if (info != null) {
                // Uses the resolved entry from the loaded camera list when available, otherwise
                // the point's own live info.
                val cam = Online.camList?.resolve(info) ?: info
                LiveCamView(
                    cam,
                    now,
                    { selectedState.value = point },
                    { livePointState.value = null },
                    Modifier
                        .align(Alignment.BottomStart)
                        .padding(start = 6.dp, end = 60.dp, bottom = 6.dp)
                )
            }
        }

        // Distances are measured from the live fix when status is LIVE; otherwise from the map
        // center, and the label says which.
        if (showTrafficListState.value) {
            val liveFix = locState.value.fix?.takeIf { locState.value.status == LocStatus.LIVE }
            val lat = liveFix?.lat ?: Mercator.lat(vp.cy)
            val lon = liveFix?.lon ?: Mercator.lon(vp.cx)
            val from = if (liveFix != null) "your live position" else "the map center"
            // Highway patrol data older than two minutes counts as stale
            val chpStale = trafficRepo.lastChpMs?.let { System.currentTimeMillis() - it >= 120000L } ?: true
            // chpStale is true when no highway patrol fetch time exists, or when 120000 ms or more
            // have passed; for example, 125000 ms since the last fetch counts as stale. The
            // refresh callback expires the Caltrans data and bumps trafficTick, which restarts the
            // traffic effect above.
            TrafficListDialog(
                trafficState.value, lat, lon, from, now, chpStale,
                {
                    trafficRepo.expireCaltrans()
                    trafficTick.intValue = trafficTick.intValue + 1
                },
                { trafficSelState.value = it },
                { showTrafficListState.value = false }
            )
        }
    }
}
