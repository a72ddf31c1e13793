/*
 * Renders the body of the main screen from the states and callbacks passed to the constructor: a
 * column of status banners, then one full-screen overlay or, when none is open, the content of the
 * selected tab. The caller supplies Compose states that this code reads and mutable states that
 * its callbacks write. Navigation works by setting overlay, tab or mapSelectKey, and the next
 * recomposition takes the matching branch. Overlays are checked in a fixed order, and the first
 * one whose flag is set returns early, so if several flags are true the earlier one wins. Most
 * settings changes go to activity.engine, or are written to activity.prefs together with the
 * matching local state.
 */
package com.dalrono.signal.ui

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.app.NotificationManagerCompat
import com.dalrono.signal.alerts.AlertNotifier
import com.dalrono.signal.alerts.AlertRun
import com.dalrono.signal.alerts.AlertSettings
import com.dalrono.signal.alerts.CameraAlertService
import com.dalrono.signal.alerts.ShownAlert
import com.dalrono.signal.data.RssiSample
import com.dalrono.signal.data.RuleEntity
import com.dalrono.signal.detector.DetectorLinkService
import com.dalrono.signal.detector.LinkState
import com.dalrono.signal.detector.RadarNotice
import com.dalrono.signal.export.AiDebrief
import com.dalrono.signal.export.Exporter
import com.dalrono.signal.flipper.FlipperHub
import com.dalrono.signal.flipper.FlipperUi
import com.dalrono.signal.flipper.ImportedFile
import com.dalrono.signal.intel.FollowPrefs
import com.dalrono.signal.intel.IntelSnapshot
import com.dalrono.signal.map.CamGroup
import com.dalrono.signal.map.CameraData
import com.dalrono.signal.map.GoTarget
import com.dalrono.signal.map.MapAssets
import com.dalrono.signal.map.MapLayers
import com.dalrono.signal.map.MapScreen
import com.dalrono.signal.rec.RecDefaults
import com.dalrono.signal.rec.RecKind
import com.dalrono.signal.rec.RecMeta
import com.dalrono.signal.rec.RecorderBus
import com.dalrono.signal.rec.RecorderService
import com.dalrono.signal.rec.RecUi
import com.dalrono.signal.scan.DeviceView
import com.dalrono.signal.scan.Health
import com.dalrono.signal.scan.IntelPrefs
import com.dalrono.signal.scan.ScanAlerts

// Content of the main scaffold: status banners, then either the open overlay or the
// selected tab.
internal class MainActivityRootContent(
    private val ctx: Context,
    private val showSafety: Boolean,
    private val overlay: MutableState<Overlay>,
    private val showAlerts: Boolean,
    private val tab: MutableState<Tab>,
    private val alertProblems: List<Pair<String, Intent>>,
    private val notifLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val activity: MainActivity,
    private val recDefaults: RecDefaults?,
    private val recordings: List<RecMeta>,
    private val recPermLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val recSetup: MutableState<Boolean>,
    private val safetyNotice: MutableState<String>,
    private val showIntel: Boolean,
    private val devices: State<List<DeviceView>>,
    private val intel: State<IntelSnapshot>,
    private val alerts: State<ScanAlerts>,
    private val intelPrefs: State<IntelPrefs>,
    private val filter: State<ViewFilter>,
    private val follow: State<Set<String>>,
    private val showDetector: Boolean,
    private val btPermLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val showFlipper: Boolean,
    private val locOn: Boolean,
    private val goTarget: GoTarget?,
    private val goLat: MutableState<Double?>,
    private val goLon: MutableState<Double?>,
    private val goTitle: MutableState<String?>,
    private val goPrec: MutableState<String?>,
    private val locPermLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val rec: State<RecUi>,
    private val now: MutableLongState,
    private val alertRun: State<AlertRun>,
    private val detNotice: State<RadarNotice>,
    private val lastAlert: State<ShownAlert?>,
    private val dismissedAlertAt: MutableLongState,
    private val mapSelectKey: MutableState<String?>,
    private val alertSettings: MutableState<AlertSettings>,
    private val alertStartFromPanel: MutableState<Boolean>,
    private val lockAfterRec: MutableState<Boolean>,
    private val consentFor: MutableState<RecKind?>,
    private val lockAfterPending: MutableState<Boolean>,
    private val pendingKind: MutableState<RecKind?>,
    private val pinMode: MutableState<PinMode?>,
    private val safetyTick: MutableIntState,
    private val recDefaultKind: MutableState<String?>,
    private val debrief: MutableState<String?>,
    private val selected: MutableState<DeviceView?>,
    private val detLink: State<LinkState>,
    private val detLog: State<List<String>>,
    private val flipper: State<FlipperUi>,
    private val flipperImports: State<List<ImportedFile>>,
    private val health: State<Health>,
    private val recent: State<Map<String, List<RssiSample>>>,
    private val listUi: MutableState<ListUi>,
    private val mapLayers: MutableState<MapLayers>,
    private val locPermTick: MutableIntState,
    private val rules: State<List<RuleEntity>>,
    private val sound: State<Boolean>,
    private val cooldown: MutableIntState,
    private val ble: MutableState<Boolean>,
    private val followPrefs: State<FollowPrefs>,
    private val permStates: List<Pair<String, Boolean>>,
) {
    // Called once per recomposition of the scaffold body. pad is the scaffold's inner padding,
    // applied before fillMaxSize so that the banners and content sit inside the bars.
    @Composable
    operator fun invoke(pad: PaddingValues) {
        // Everything below is stacked vertically in this column. The overlay branches end with
        // return@Column, which skips everything after them, including the tab content.
        Column(Modifier.padding(pad).fillMaxSize()) {
                // Banner while a recording runs; it can stop the recording and, unless the
                // safety screen is already open, open it.
                val recUi = rec.value
                // Reading now.longValue during composition subscribes this scope to the ticking
                // clock, so the recording banner's elapsed time is redrawn as the clock advances.
                val nowMs = now.longValue
                // onOpenSafety is null while the safety overlay is already showing, so the banner
                // offers no link to the screen the user is on. The stop action is always
                // available.
                RecordingBanner(
                    ui = recUi,
                    now = nowMs,
                    onStop = { RecorderService.stop(ctx) },
                    onOpenSafety = if (showSafety) null else { { overlay.value = Overlay.SAFETY } },
                )
                // Strip shown while camera alerts run; it can stop them and, unless the
                // alerts screen is already open, open it.
                AlertRunningStrip(
                    run = alertRun.value,
                    onStop = { CameraAlertService.stop(ctx) },
                    onHide = if (showAlerts) null else { { overlay.value = Overlay.ALERTS } },
                )
                // Banner for a detector radar notice; tapping it opens the detector screen.
                RadarInUseBanner(
                    n = detNotice.value,
                    onOpen = { overlay.value = Overlay.DETECTOR },
                )
                // The latest camera alert is shown for 15 s unless dismissed; viewing it
                // opens the map on that camera.
                val shown = lastAlert.value
                // The clock value is read here and used in the visibility test below. This ties
                // the alert check to the clock state, so each tick re-evaluates the 15 s window
                // against elapsedRealtime.
                val nowClock = now.longValue
                // All four conditions must hold. Dismissal is remembered by the alert's
                // atElapsedMs, so a newer alert with a different timestamp shows again. Example:
                // an alert at elapsed 100_000 is still visible at 114_999 and hidden from 115_000
                // onward. An alert that shares a timestamp with the dismissed one stays hidden.
                if (
                    shown != null &&
                    shown.atElapsedMs != dismissedAlertAt.longValue &&
                    SystemClock.elapsedRealtime() - shown.atElapsedMs < 15_000L &&
                    nowClock >= 0L
                ) {
                    // onShow marks the alert dismissed, closes any overlay, switches to the map
                    // tab and stores the alert's key in mapSelectKey. MapScreen then receives that
                    // key as selectKey and clears it through onSelectConsumed.
                    InAppAlertBanner(
                        a = shown,
                        onShow = {
                            dismissedAlertAt.longValue = shown.atElapsedMs
                            overlay.value = Overlay.NONE
                            tab.value = Tab.MAP
                            mapSelectKey.value = shown.key
                        },
                        onDismiss = { dismissedAlertAt.longValue = shown.atElapsedMs },
                    )
                }
                // Full-screen overlay in place of the current tab.
                if (showAlerts) {
                    // Camera data is loaded once; if loading fails, counts are zero and no
                    // layer dates are shown.
                    val cameraData = remember<CameraData?> { runCatching { MapAssets.load(ctx).second }.getOrNull() }
                    // counts contains an entry for every CamGroup, with zero for groups the data
                    // lacks or when loading failed. asOf keeps the first ten characters of each
                    // layer's asOf text. problems passes only the labels; the paired intents stay
                    // here for onFixProblem.
                    CameraAlertsScreen(
                        run = alertRun.value,
                        s = alertSettings.value,
                        counts = CamGroup.entries.associateWith { group -> cameraData?.count(group) ?: 0 },
                        asOf = cameraData?.layers?.mapValues { it.value.asOf.take(10) } ?: emptyMap(),
                        problems = alertProblems.map { it.first },
                        a = AlertActions(
                            onStart = {
                                alertStartFromPanel.value = true
                                MainActivity.requestStartAlerts(ctx, notifLauncher, activity)
                            },
                            onStop = { CameraAlertService.stop(ctx) },
                            onSettings = { MainActivity.saveAlerts(ctx, alertSettings, it) },
                            onTest = { tone ->
                                if (!AlertNotifier.test(ctx, tone)) {
                                    // AlertNotifier.test returns false when the test could not
                                    // play, and only then is this long toast shown. The map tab's
                                    // onTestTone ignores the same result.
                                    Toast.makeText(
                                        ctx,
                                        "Notifications are off for EzRadar, so the test can't play.",
                                        Toast.LENGTH_LONG,
                                    ).show()
                                }
                            },
                            onFixProblem = { index ->
                                alertProblems.getOrNull(index)?.let { (_, intent) ->
                                    // A failing settings screen must not crash this one.
                                    runCatching { activity.startActivity(intent) }
                                }
                            },
                            onClose = {
                                overlay.value = Overlay.NONE
                                tab.value = Tab.MAP
                            },
                        ),
                    )
                    // Ends the column here, so no other overlay and no tab content is composed
                    // under the alerts screen.
                    return@Column
                }
                // Full-screen overlay in place of the current tab.
                if (showSafety) {
                    // SafetyState is rebuilt on every recomposition from the activity's lock,
                    // preference and package manager values, plus the local recording state. The
                    // callbacks below bump safetyTick after changing values that live on the
                    // activity rather than in Compose state.
                    SafetyScreen(
                        state = SafetyState(
                            lockSet = activity.lock.isSet,
                            lockOnLeave = activity.lock.lockOnBackground,
                            hideRecents = activity.hideRecents,
                            biometricAvailable = activity.biometricAvailable(),
                            biometric = activity.biometricOn,
                            lockAfterRecStart = lockAfterRec.value,
                            notificationsAllowed = NotificationManagerCompat.from(ctx).areNotificationsEnabled(),
                            // Re-read about every 10 s of the clock and on each phase change.
                            freeBytes = remember(nowMs / 10_000, recUi.phase) {
                                // The key changes when the clock crosses a 10 s boundary or the
                                // recording phase changes. Example: nowMs 59_999 gives 5 and
                                // 60_000 gives 6, so the store is queried again.
                                RecorderBus.freeBytes(ctx)
                            },
                            hasCamera = activity.packageManager.hasSystemFeature(
                                android.content.pm.PackageManager.FEATURE_CAMERA_ANY,
                            ),
                            recDefaults = recDefaults,
                            recSetup = recSetup.value,
                            notice = safetyNotice.value,
                        ),
                        rec = recUi,
                        recordings = recordings,
                        now = nowMs,
                        actions = SafetyActions(
                            onRecord = { kind ->
                                // Until the user has agreed once, show the consent screen
                                // instead of starting.
                                val consented = activity.prefs.getBoolean("recConsent", false)
                                if (!consented) {
                                    // Records which kind was requested, so the consent flow knows
                                    // what to start once the user agrees. Nothing starts here.
                                    consentFor.value = kind
                                } else {
                                    // The permission launcher and the lock-after-recording states
                                    // are passed through so that requestRecording can ask for
                                    // permissions and remember the pending kind and lock choice
                                    // until the permission result arrives.
                                    MainActivity.requestRecording(
                                        recPermLauncher = recPermLauncher,
                                        ctx = ctx,
                                        activity = activity,
                                        lockAfterRec = lockAfterRec,
                                        lockAfterPending = lockAfterPending,
                                        pendingKind = pendingKind,
                                        kind = kind,
                                    )
                                }
                            },
                            onStop = { RecorderService.stop(ctx) },
                            onLockNow = { activity.lock.lockNow() },
                            onPin = { pinMode.value = it },
                            onLockOnLeave = { v ->
                                activity.lock.lockOnBackground = v
                                safetyTick.intValue++
                            },
                            onHideRecents = { v ->
                                activity.prefs.edit().putBoolean("hideRecents", v).apply()
                                activity.applySecure()
                                safetyTick.intValue++
                            },
                            onBiometric = { v ->
                                activity.prefs.edit().putBoolean("biometric", v).apply()
                                safetyTick.intValue++
                            },
                            onLockAfterRec = { v ->
                                lockAfterRec.value = v
                                activity.prefs.edit().putBoolean("lockAfterRec", v).apply()
                            },
                            onPlay = { RecShare.open(ctx, it) },
                            onShare = { RecShare.share(ctx, it) },
                            onDelete = {
                                RecorderBus.store(ctx).delete(it)
                                safetyTick.intValue++
                            },
                            onClose = {
                                overlay.value = Overlay.NONE
                                recSetup.value = false
                                safetyNotice.value = ""
                            },
                            // Saves the recording defaults; records right away only when asked.
                            onSaveDefaults = { d, alsoRecord ->
                                activity.prefs.edit()
                                    .putString("recDefaultKind", d.encode())
                                    .putBoolean("lockAfterRec", d.lockAfter)
                                    // Completing the setup counts as recording consent.
                                    .putBoolean("recConsent", true)
                                    .apply()
                                recDefaultKind.value = d.encode()
                                lockAfterRec.value = d.lockAfter
                                recSetup.value = false
                                safetyNotice.value = ""
                                if (alsoRecord) {
                                    // Same call as in onRecord, with positional arguments in the
                                    // same order. It skips the consent check because recConsent
                                    // has just been written as true. The kind comes from the saved
                                    // defaults, not from a button.
                                    MainActivity.requestRecording(
                                        recPermLauncher, ctx, activity,
                                        lockAfterRec, lockAfterPending, pendingKind,
                                        d.kind,
                                    )
                                }
                            },
                            onEditDefaults = { recSetup.value = true },
                            onCancelSetup = { recSetup.value = false },
                        ),
                    )
                    // Ends the column after the safety overlay, so the banners above stay visible
                    // but the tab is not drawn.
                    return@Column
                }
                // Full-screen overlay in place of the current tab.
                if (showIntel) {
                    // The intel overlay receives a snapshot of the device list and the intel
                    // state. Its actions either change engine settings directly or build outputs
                    // (a debrief or an image) from the current values at the moment of the tap.
                    IntelScreen(
                        devices = devices.value,
                        intel = intel.value,
                        prefs = intelPrefs.value,
                        nowMs = now.longValue,
                        actions = IntelActions(
                            onClose = { overlay.value = Overlay.NONE },
                            onDebrief = {
                                debrief.value = AiDebrief.build(
                                    devices = devices.value,
                                    intel = intel.value,
                                    now = System.currentTimeMillis(),
                                    buildId = Exporter.buildId(),
                                    safe = alerts.value.safeMode,
                                    rawAddresses = intelPrefs.value.rawAddresses,
                                )
                            },
                            onShareRadar = {
                                val m = alerts.value
                                val img = applyFilter(
                                    radarLive(devices.value, now.longValue, m),
                                    filter.value, follow.value,
                                )
                                runCatching {
                                    // The radar image is built from the same filtered live view
                                    // that the radar tab shows: radarLive on the current devices,
                                    // then applyFilter with the view filter and followed set. The
                                    // image is stamped with the wall-clock time of the tap rather
                                    // than the now state.
                                    val bmp = RadarImage.render(img, System.currentTimeMillis())
                                    // Rendering and sharing run inside one runCatching, so an
                                    // exception in either step ends in the toast below instead of
                                    // a crash.
                                    RadarImage.share(ctx, bmp)
                                }.onFailure {
                                    // The toast text includes the exception's message so the user
                                    // sees why sharing failed.
                                    Toast.makeText(ctx, "Couldn't share the image: ${it.message}", Toast.LENGTH_LONG).show()
                                }
                            },
                            onRefresh = { activity.engine.refreshIntel() },
                            onBaseline = { activity.engine.setBaselineOn(it) },
                            onLocation = { activity.engine.setBaselineLocation(it) },
                            onRaw = { activity.engine.setDebriefRaw(it) },
                            onClear = {
                                activity.engine.clearBaseline()
                                Toast.makeText(ctx, "Baseline cleared", Toast.LENGTH_SHORT).show()
                            },
                            onSelect = { selected.value = it },
                        ),
                        alerts = alerts.value,
                    )
                    // Ends the column after the intel overlay.
                    return@Column
                }
                // Full-screen overlay in place of the current tab.
                if (showDetector) {
                    // The detector overlay shows the link state, the current radar notice and the
                    // log lines. Its actions start or stop the detector link service, or close the
                    // overlay.
                    DetectorScreen(
                        link = detLink.value,
                        notice = detNotice.value,
                        log = detLog.value,
                        a = DetectorActions(
                            onLinkV1 = {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                    // On Android 12 and later, BLUETOOTH_SCAN and
                                    // BLUETOOTH_CONNECT are runtime permissions, so the request
                                    // goes through btPermLauncher, and the service is not started
                                    // here. What happens after the grant is up to that launcher's
                                    // result callback.
                                    btPermLauncher.launch(
                                        arrayOf(
                                            Manifest.permission.BLUETOOTH_SCAN,
                                            Manifest.permission.BLUETOOTH_CONNECT,
                                        ),
                                    )
                                } else {
                                    // Before Android 12 those two permissions do not exist as
                                    // runtime permissions, so the link service is started
                                    // directly.
                                    DetectorLinkService.startV1(ctx)
                                }
                            },
                            onSimulate = { DetectorLinkService.startSim(ctx, it) },
                            onStop = { DetectorLinkService.stop(ctx) },
                            onClose = { overlay.value = Overlay.NONE },
                        ),
                    )
                    // Ends the column after the detector overlay.
                    return@Column
                }
                // Full-screen overlay in place of the current tab.
                if (showFlipper) {
                    // Every Flipper action is forwarded to FlipperHub, and this screen renders
                    // whatever FlipperUi and import list the hub exposes. Only import failures and
                    // diagnostics copying give feedback here.
                    FlipperScreen(
                        ui = flipper.value,
                        imports = flipperImports.value,
                        a = FlipperActions(
                            onConnect = { FlipperHub.connect(ctx, it) },
                            onDisconnect = { FlipperHub.disconnect("Disconnected by you") },
                            onRefresh = { FlipperHub.refresh() },
                            onSelect = { FlipperHub.select(it) },
                            onBrowse = { FlipperHub.browse(it) },
                            onPreview = { FlipperHub.preview(it) },
                            onClosePreview = { FlipperHub.closePreview() },
                            onImport = {
                                runCatching { FlipperHub.importPreview() }.onFailure {
                                    // A failing importPreview is caught and reported as a long
                                    // toast with the exception message, so a bad file does not
                                    // crash the screen.
                                    Toast.makeText(ctx, "Import failed: ${it.message}", Toast.LENGTH_LONG).show()
                                }
                            },
                            onDeleteImport = { FlipperHub.deleteImport(it) },
                            onCopyDiag = {
                                val cm = ctx.getSystemService(ClipboardManager::class.java)
                                cm.setPrimaryClip(ClipData.newPlainText("EzRadar Flipper diagnostics", FlipperHub.diagnostics()))
                                Toast.makeText(ctx, "Diagnostics copied (no IDs or file contents)", Toast.LENGTH_SHORT).show()
                            },
                            onClose = { overlay.value = Overlay.NONE },
                        ),
                    )
                    // Ends the column after the Flipper overlay. The code below runs only when no
                    // overlay flag is set.
                    return@Column
                }
                // When location services are off, a red warning row is shown above the tab
                // content. It explains that Wi-Fi scan results will be empty and makes the whole
                // row tappable.
                if (!locOn) {
                    // clickable is applied after background and padding, so the tap target covers
                    // the full width of the padded row.
                    Text(
                        "Location services are OFF — Android returns no Wi-Fi scan results. Tap to open settings.",
                        Modifier.fillMaxWidth().background(Tac.red)
                            .padding(8.dp).clickable {
                                // Opens the system location settings screen directly, without
                                // runCatching.
                                activity.startActivity(
                                    Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                                )
                            },
                        color = Tac.bg, fontSize = 12.sp,
                    )
                }
                // One ScanAlerts value is read here and shared by every tab below, so all tabs see
                // the same safe-mode and alert settings within a single recomposition.
                val m = alerts.value
                // Example: with safe mode on, the status reads "SAFE MODE · " followed by
                // statusLine of the health state and the current clock; with it off, only the
                // statusLine text appears.
                val status =
                    (if (m.safeMode) "SAFE MODE · " else "") +
                        statusLine(health.value, now.longValue)
                // Exactly one tab's content is composed, chosen by the current tab value. Changing
                // tab.value, for example from InAppAlertBanner's onShow, switches the branch on
                // the next recomposition.
                when (tab.value) {
                    // The radar tab gets the filter and followed set to draw. Changes to either
                    // are sent to the engine, which is expected to feed them back through the
                    // filter and follow states.
                    Tab.RADAR -> RadarScreen(
                        devices.value, now.longValue, status,
                        onSelect = { selected.value = it },
                        filter = filter.value, followed = follow.value,
                        onFilterChange = { activity.engine.setViewFilter(it) },
                        onFollowChange = { activity.engine.setFollow(it) },
                        rssiHistory = recent.value,
                        alerts = m,
                    )
                    // Both exports pass the list settings with Last 5 min cleared. When it is on in
                    // the UI, the exported rows can differ from the visible list.
                    Tab.LIST -> ListScreen(
                        devices = devices.value, now = now.longValue, status = status,
                        ui = listUi.value,
                        onUi = { listUi.value = it },
                        onSelect = { selected.value = it },
                        onCsv = {
                            Exporter.shareFile(
                                ctx, applyList(devices.value, listUi.value.copy(recentOnly = false), now.longValue, filter.value, follow.value, m), asJson = false,
                                safe = m.safeMode,
                                alerts = m,
                            )
                        },
                        onJson = {
                            Exporter.shareFile(
                                ctx, applyList(devices.value, listUi.value.copy(recentOnly = false), now.longValue, filter.value, follow.value, m), asJson = true,
                                safe = m.safeMode,
                                alerts = m,
                            )
                        },
                        onDebrief = {
                            debrief.value = Exporter.debrief(devices.value, now.longValue, m.safeMode, m)
                        },
                        filter = filter.value, follow = follow.value,
                        onFilter = { activity.engine.setViewFilter(it) },
                        onFollow = { activity.engine.setFollow(it) },
                        onAlerts = { v: ScanAlerts ->
                            activity.engine.setSafeMode(v.safeMode)
                        },
                        onOpenSettings = { overlay.value = Overlay.INTEL },
                        recent = recent.value,
                        alerts = m,
                    )
                    // onLayers updates the local layer state and also stores the encoded layers in
                    // the engine settings, so the choice persists. onGo with a null target sets
                    // lat and lon to null and title and precision to empty strings.
                    // locationRequest passes the permission tick count to the map.
                    Tab.MAP -> MapScreen(
                        layers = mapLayers.value,
                        onLayers = { mapLayers.value = it; activity.engine.settings.mapLayers = it.encode() },
                        now = now.longValue,
                        target = goTarget,
                        onGo = { goLat.value = it?.lat; goLon.value = it?.lon; goTitle.value = it?.title.orEmpty(); goPrec.value = it?.precision?.name.orEmpty() },
                        alertSettings = alertSettings.value,
                        onSaveAlerts = { MainActivity.saveAlerts(ctx, alertSettings, it) },
                        onTestTone = { tone -> AlertNotifier.test(ctx, tone) },
                        selectKey = mapSelectKey.value,
                        onSelectConsumed = { mapSelectKey.value = null },
                        onMyLocation = {
                            locPermLauncher.launch(
                                arrayOf(
                                    Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.ACCESS_COARSE_LOCATION,
                                ),
                            )
                        },
                        locationRequest = locPermTick.intValue,
                    )
                    // AlertSettingsUi combines local states (sound, cooldown, ble) with fields
                    // from ScanAlerts. Cooldown is written both to the local state and directly to
                    // engine.settings. BLE updates the local state and calls setBle. The remaining
                    // toggles go only through engine setters.
                    Tab.RULES -> RulesScreen(
                        rules.value,
                        AlertSettingsUi(
                            sound.value, cooldown.intValue, ble.value,
                            m.fleetAlerts, m.priorityAlerts, m.retentionMin, m.safeMode,
                        ),
                        onAdd = { activity.engine.addRule(it) },
                        onUpdate = { activity.engine.updateRule(it) },
                        onDelete = { activity.engine.deleteRule(it) },
                        onSound = { activity.engine.setSound(it) },
                        onCooldown = { cooldown.intValue = it; activity.engine.settings.cooldownSec = it },
                        onBle = { ble.value = it; activity.engine.setBle(it) },
                        onClearLog = { activity.engine.clearLog() },
                        onFleetAlerts = { v: Boolean -> activity.engine.setFleetAlerts(v) },
                        onPriorityAlerts = { v: Boolean -> activity.engine.setPriorityAlerts(v) },
                        onRetention = { v: Int ->
                            activity.engine.setFleetRetentionMin(v)
                        },
                        onSafeMode = { v: Boolean ->
                            activity.engine.setSafeMode(v)
                        },
                        followPrefs = followPrefs.value,
                        onFollowPrefs = { activity.engine.setFollowPrefs(it) },
                        onOpenUnknownTrackers = { UnknownTrackerSettings.open(ctx) },
                    )
                    // The diagnostics tab stacks the two entry cards above the diagnostics screen.
                    // Each card opens its overlay by setting overlay.value.
                    Tab.DIAG -> Column(Modifier.fillMaxSize()) {
                        // importCount is the size of the imported file list, read at composition
                        // time.
                        FlipperEntryCard(
                            ui = flipper.value,
                            importCount = flipperImports.value.size,
                            onOpen = { overlay.value = Overlay.FLIPPER },
                        )
                        // Shows the detector link state and radar notice in summary. onOpen
                        // switches to the same overlay the radar banner opens.
                        DetectorEntryCard(
                            link = detLink.value,
                            notice = detNotice.value,
                            onOpen = { overlay.value = Overlay.DETECTOR },
                        )
                        // weight(1f) gives the diagnostics screen the height left below the two
                        // cards, so the cards keep their natural size.
                        Box(Modifier.weight(1f)) {
                            // diagState receives the health state, the permission list, the
                            // location flag and two counts: the number of devices in the current
                            // list and the number of rules.
                            DiagScreen(
                                activity.diagState(
                                    h = health.value, perms = permStates,
                                    locOn = locOn, logged = devices.value.size, rules = rules.value.size,
                                ),
                                now = now.longValue,
                            )
                        }
                    }
                    // The about tab shows only the build id from Exporter. This is the same value
                    // the intel debrief embeds.
                    Tab.ABOUT -> AboutScreen(Exporter.buildId())
                }
            }
    }
}
