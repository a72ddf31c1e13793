/*
 * Hosts the app's single Compose activity: it shows either a lock screen or the main root,
 * depending on the shared app lock, and hands every screen's state and permission launcher to
 * MainActivityRoot. The lock listener, lifecycle callbacks and applySecure keep the locked flag,
 * the window's screenshot protection and the Flipper connection in step with the lock and with
 * foreground state. Root collects the engine, recorder, detector, Flipper and camera-alert flows.
 * It holds navigation as one overlay value plus a tab, and puts everything behind the core
 * permission screen. The companion functions run alert and recording starts: requestStartAlerts
 * and requestRecording ask for missing permissions first, handleResult turns a recording
 * permission result into a start, and beginRecording is where a recording is actually started.
 */
package com.dalrono.signal.ui

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.provider.Settings
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dalrono.signal.SignalApp
import com.dalrono.signal.alerts.AlertNotifier
import com.dalrono.signal.alerts.AlertPrefs
import com.dalrono.signal.alerts.AlertSettings
import com.dalrono.signal.alerts.AlertTap
import com.dalrono.signal.alerts.CameraAlertBus
import com.dalrono.signal.alerts.CameraAlertService
import com.dalrono.signal.detector.DetectorHub
import com.dalrono.signal.detector.DetectorLinkService
import com.dalrono.signal.detector.LinkState
import com.dalrono.signal.export.Exporter
import com.dalrono.signal.flipper.FlipperHub
import com.dalrono.signal.lock.AppLock
import com.dalrono.signal.map.GoTarget
import com.dalrono.signal.map.MapLayers
import com.dalrono.signal.map.Precision
import com.dalrono.signal.rec.RecDefaults
import com.dalrono.signal.rec.RecKind
import com.dalrono.signal.rec.RecLimits
import com.dalrono.signal.rec.RecPhase
import com.dalrono.signal.rec.RecQuick
import com.dalrono.signal.rec.RecorderBus
import com.dalrono.signal.rec.RecorderService
import com.dalrono.signal.scan.DeviceView
import com.dalrono.signal.scan.Health
import com.dalrono.signal.scan.ScanEngine
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    /**
     * lock and engine are read from the application on every access, so the activity keeps no
     * reference of its own; the cast requires the application to be a SignalApp.
     */
    internal val lock: AppLock get() = (application as SignalApp).lock
    internal val engine: ScanEngine get() = (application as SignalApp).engine
    /**
     * Private preferences file holding the hideRecents, biometric, lockAfterRec and recDefaultKind
     * keys read in this class; it is opened on first access, after the activity has a context.
     */
    internal val prefs by lazy { getSharedPreferences("safety_ui", MODE_PRIVATE) }

    /**
     * Starts true, so the first content composed is the lock screen until lockListener reports
     * otherwise.
     */
    private var locked by mutableStateOf(true)
    /**
     * Shared by Locked, promptBiometric and unlockPin; promptBiometric's success replaces it with
     * a default LockUi, which drops any busy flag, message or wait.
     */
    internal var lockUi by mutableStateOf(LockUi())

    /**
     * The body is posted with runOnUiThread, so the Compose state and window flags change on the
     * UI thread whichever thread the lock calls from; a lock also drops the Flipper connection.
     */
    private val lockListener: (Boolean) -> Unit = { isLocked ->
        runOnUiThread {
            locked = isLocked
            applySecure()
            if (isLocked) FlipperHub.disconnect("EzRadar was locked")
        }
    }

    /**
     * Camera key from a SHOW_CAMERA intent, kept as Compose state so the effect in Root reruns
     * when it changes; Root clears it once it has routed to the map.
     */
    private var pendingCamKey by mutableStateOf<String?>(null)

    /**
     * Ignores any intent that is not SHOW_CAMERA. Rewriting the action to ACTION_MAIN afterwards
     * means the same Intent object no longer matches if it is handled again, so its key is taken
     * once.
     */
    private fun takeAlertIntent(intent: Intent?) {
        if (intent == null) return
        if (intent.action != "com.dalrono.signal.SHOW_CAMERA") return
        pendingCamKey = intent.getStringExtra("camKey")
        intent.action = Intent.ACTION_MAIN
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // onNewIntent does not replace the activity's intent, so setIntent keeps getIntent
        // pointing at the newest one.
        setIntent(intent)
        takeAlertIntent(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered before any content is set and removed in onDestroy, so each activity instance
        // adds exactly one observer and removes it.
        lock.observe(lockListener)
        applySecure()
        // Skipped when restoring from a saved state, so a recreated activity does not route its
        // launch intent a second time.
        if (savedInstanceState == null) takeAlertIntent(intent)
        // The content switches wholly between Locked and Root, so everything Root remembers,
        // saveable or not, leaves composition when the lock engages and starts fresh after unlock.
        setContent {
            SignalTheme {
                if (locked) {
                    Locked()
                } else {
                    Root()
                }
            }
        }
    }

    override fun onDestroy() {
        lock.removeObserver(lockListener)
        super.onDestroy()
    }

    override fun onStart() {
        super.onStart()
        // The engine is told the UI is visible only between onStart and onStop.
        engine.setForeground(true)
    }

    override fun onStop() {
        engine.setForeground(false)
        // isChangingConfigurations is true during a rotation or similar recreation; the disconnect
        // and lock.onBackground are skipped then, so recreation does not count as leaving the app.
        if (!isChangingConfigurations) {
            FlipperHub.disconnectActive("You left EzRadar")
            lock.onBackground()
        }
        super.onStop()
    }

    /**
     * Defaults to true when the key was never written.
     */
    internal val hideRecents: Boolean get() = prefs.getBoolean("hideRecents", true)

    /**
     * The stored opt-in counts only while a strong biometric can authenticate right now; it is
     * false on devices below API 30.
     */
    internal val biometricOn: Boolean get() = prefs.getBoolean("biometric", false) && biometricAvailable()

    /**
     * Protection is on only when a lock is set and hideRecents is true. For example, with a lock
     * set and hideRecents false, FLAG_SECURE is cleared and, on API 33 and later, recents
     * screenshots are allowed again. It runs in onCreate and on every lock change.
     */
    internal fun applySecure() {
        val hideNow = lock.isSet && hideRecents
        if (hideNow) window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        if (Build.VERSION.SDK_INT >= 33) setRecentsScreenshotEnabled(!hideNow)
    }

    internal fun biometricAvailable(): Boolean {
        // BiometricManager.Authenticators and canAuthenticate(int) need API 30, so older devices
        // report no biometric; runCatching turns any exception from the service into false.
        if (Build.VERSION.SDK_INT < 30) return false
        return runCatching {
            getSystemService(BiometricManager::class.java)
                .canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) ==
                BiometricManager.BIOMETRIC_SUCCESS
        }.getOrDefault(false)
    }

    /**
     * Only success changes anything: it unlocks through unlockTrusted and resets lockUi. The
     * negative button's handler is empty, so dismissing the prompt or failing leaves the PIN
     * screen as it was. The CancellationSignal is not kept, so nothing here cancels the prompt.
     */
    private fun promptBiometric() {
        if (Build.VERSION.SDK_INT < 30) return
        val prompt = BiometricPrompt.Builder(this)
            .setTitle("Unlock EzRadar")
            .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
            .setNegativeButton("Use PIN", mainExecutor) { _, _ -> }
            .build()
        prompt.authenticate(CancellationSignal(), mainExecutor,
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult?) {
                    lock.unlockTrusted()
                    lockUi = LockUi()
                }
            })
    }

    @Composable
    private fun Locked() {
        // Recording and camera-alert state are collected even while locked, so the lock screen can
        // show them and stop either one without an unlock.
        val recUi by RecorderBus.state.collectAsStateWithLifecycle()
        val camRun by CameraAlertBus.run.collectAsStateWithLifecycle()
        var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
        // Loops once a second for as long as Locked is composed, refreshing now for the recording
        // display and polling the throttle's remaining wait.
        LaunchedEffect(Unit) {
            while (true) {
                now = System.currentTimeMillis()
                // Re-key lockUi on throttle changes only
                val w = lock.throttle().waitMs(now)
                // lockUi changes only when the wait changes and is not zero on both sides. With w
                // = 0 and waitMs = 0 nothing is copied. From 31000 to 30000 a copy is made each
                // second. From 1000 to 0 a single final copy clears the wait.
                if (w != lockUi.waitMs && (w > 0 || lockUi.waitMs > 0)) lockUi = lockUi.copy(waitMs = w)
                delay(1000)
            }
        }
        val scope = rememberCoroutineScope()
        // Keyed on Unit, so each time the lock screen is entered the prompt is shown once, and
        // only when biometricOn is true.
        LaunchedEffect(Unit) {
            // Honour the opt-in: auto-prompt only when enabled.
            if (biometricOn) promptBiometric()
        }
        // onPin marks the screen busy and clears the old message at once, then runs unlockPin in
        // this composition's scope so the call outlives the click handler.
        LockScreen(
            ui = lockUi,
            recUi = recUi,
            recNow = now,
            biometricOn = biometricOn,
            onPin = { pin ->
                lockUi = lockUi.copy(busy = true, message = "")
                // unlockPin sets lockUi from the result: success resets it, a failure shows the
                // message and the wait it earned.
                scope.launch { unlockPin(pin) }
            },
            onBiometric = { promptBiometric() },
            onStopRecording = { RecorderService.stop(this@MainActivity) },
            camRun = camRun,
            onStopCamera = { CameraAlertService.stop(this) },
        )
    }

    // =========================================================================================

    @Composable
    private fun Root() {
        val ctx: Context = LocalContext.current
        // Most flows are kept as State objects and passed on unread; followEv and followSafe are
        // unwrapped with by because only their values go into LocalFollow below.
        val devices = engine.devices.collectAsStateWithLifecycle()
        val rules = engine.rules.collectAsStateWithLifecycle()
        val health = engine.health.collectAsStateWithLifecycle()
        val soundOn = engine.soundOn.collectAsStateWithLifecycle()
        val viewFilter = engine.viewFilter.collectAsStateWithLifecycle()
        val follow = engine.follow.collectAsStateWithLifecycle()
        val recentHistory = engine.recentHistory.collectAsStateWithLifecycle()
        val scanAlerts = engine.scanAlerts.collectAsStateWithLifecycle()
        val intel = engine.intelState.collectAsStateWithLifecycle()
        val intelPrefs = engine.intelPrefs.collectAsStateWithLifecycle()
        val followEv by engine.followState.collectAsStateWithLifecycle()
        val followPrefs = engine.followPrefs.collectAsStateWithLifecycle()
        val followSafe by engine.followSafe.collectAsStateWithLifecycle()

        // Wall clock; the time-keyed values below are re-read on its slots.
        val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
        // runNowTicker updates now. The remembers below key on now divided into 5 s or 3 s slots,
        // so they recompute once per slot rather than on every tick.
        LaunchedEffect(Unit) { runNowTicker(now) }

        // Permissions
        var tick by remember { mutableIntStateOf(0) }
        // tick goes up when the grant dialog returns, forcing perms and coreOk to be read again at
        // once instead of at the next 5 s slot.
        val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { tick++ }
        // Slot example: now = 12_345_000 gives slot 2469, which holds until 12_350_000, when the
        // states are read again.
        val perms = remember(tick, now.longValue / 5_000) { Perms.states(ctx) }
        val coreOk = remember(tick, now.longValue / 5_000) { Perms.coreGranted(ctx) }
        // Keyed only on the clock, because the Location switch is changed outside the app in
        // system settings.
        val locOn = remember(now.longValue / 3_000) { Perms.locationOn(ctx) }

        // Session navigation survives recreation.
        val tab = rememberSaveable { mutableStateOf(Tab.RADAR) }
        val listUi = remember { mutableStateOf(ListUi()) }
        val selected = remember { mutableStateOf<DeviceView?>(null) }
        // Decoded from the engine's stored settings once each time Root enters composition.
        val mapLayers = remember { mutableStateOf(MapLayers.decode(engine.settings.mapLayers)) }
        // Starts at the first component of the first entry in HistoryWindows.
        val historyWindowMs = remember { mutableLongStateOf(HistoryWindows.first().first) }
        val cooldownSec = remember { mutableIntStateOf(engine.settings.cooldownSec) }
        val bleEnabled = remember { mutableStateOf(engine.settings.bleEnabled) }
        val debrief = remember { mutableStateOf<String?>(null) }

        // Recording
        val recUi = RecorderBus.state.collectAsStateWithLifecycle()
        // Which full-screen overlay is open — saveable, so rotation keeps it.
        val overlay = rememberSaveable { mutableStateOf(Overlay.NONE) }
        // Derived views; every mutation goes through [overlay], so only one overlay
        // can ever be on screen.
        val safetyOpen = overlay.value == Overlay.SAFETY
        val flipperOpen = overlay.value == Overlay.FLIPPER

        // Detector companion: this screen only mirrors DetectorHub.
        val detectorOpen = overlay.value == Overlay.DETECTOR
        val detectorLink = DetectorHub.link.collectAsStateWithLifecycle()
        val detectorNotice = DetectorHub.notice.collectAsStateWithLifecycle()
        val detectorLog = DetectorHub.log.collectAsStateWithLifecycle()
        // If the nearby-devices permission is denied we say so on the screen instead
        // of connecting with no explanation.
        val detectorPermLauncher = rememberLauncherForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { results ->
            if (results.values.all { it }) {
                DetectorLinkService.startV1(ctx)
            } else {
                DetectorHub.link.value =
                    LinkState.Failed("Nearby devices permission was not granted")
            }
        }

        val intelOpen = overlay.value == Overlay.INTEL
        // Intel data is refreshed when its screen opens.
        LaunchedEffect(intelOpen) { if (intelOpen) engine.refreshIntel() }

        val flipper = FlipperHub.state.collectAsStateWithLifecycle()
        val flipperImports = FlipperHub.imports.collectAsStateWithLifecycle()
        // Also runs on first composition, so FlipperHub learns the current open state as well as
        // every later change.
        LaunchedEffect(flipperOpen) { FlipperHub.setScreenOpen(flipperOpen) }

        val pinMode = remember { mutableStateOf<PinMode?>(null) }
        // Bumped by the Safety callbacks that change values read from the activity.
        val safetyTick = remember { mutableIntStateOf(0) }

        // "Open in maps" target; saveable so rotation keeps it.
        val goLat = rememberSaveable { mutableStateOf<Double?>(null) }
        val goLon = rememberSaveable { mutableStateOf<Double?>(null) }
        val goLabel = rememberSaveable { mutableStateOf<String?>("") }
        val goPrecision = rememberSaveable { mutableStateOf<String?>("") }
        // Null until both coordinates are set. A precision name that is empty or unknown makes
        // valueOf throw, which falls back to COORDINATES; for example, "" gives COORDINATES.
        val gmapTarget = run {
            val lat = goLat.value; val lon = goLon.value
            if (lat == null || lon == null) null
            else runCatching { Precision.valueOf(goPrecision.value.orEmpty()) }
                .getOrDefault(Precision.COORDINATES)
                .let { p -> GoTarget(lat, lon, goLabel.value.orEmpty(), p) }
        }

        // Library contents — re-read on every recording state change so a finished
        // recording shows up without a manual refresh.
        val recList = remember(recUi.value.phase, recUi.value.message, safetyTick.intValue, safetyOpen) {
            RecorderBus.store(ctx).list()
        }
        // Recording requested while a permission round-trip is in flight — the
        // launcher result decides whether this kind may start.
        val pendingRecKind = remember { mutableStateOf<RecKind?>(null) }
        val consentFor = remember { mutableStateOf<RecKind?>(null) }

        // Safety defaults (survive restart).
        val lockAfterRec = remember { mutableStateOf(prefs.getBoolean("lockAfterRec", false)) }
        val lockAfterPending = remember { mutableStateOf(false) }
        val recDefaultKind = remember { mutableStateOf(prefs.getString("recDefaultKind", null)) }
        // Rebuilt on every recomposition from the current default kind and lock-after flag.
        val recDefaults = RecDefaults.decode(recDefaultKind.value, lockAfterRec.value)

        // Safety screen UI
        val safetyGo = rememberSaveable { mutableStateOf(false) }
        val safetyReason = rememberSaveable { mutableStateOf("") }
        // Set by a quick-record start; cleared once the recorder answers.
        val quickPending = remember { mutableStateOf(false) }

        // Camera alerts
        val camRun = CameraAlertBus.run.collectAsStateWithLifecycle()
        val camLast = CameraAlertBus.last.collectAsStateWithLifecycle()
        val alertsOpen = overlay.value == Overlay.ALERTS
        // Set when alerts are started from the alerts panel, so the effect below knows the start
        // came from there.
        val alertStartFromPanel = remember { mutableStateOf(false) }
        // Once alerts started from the panel are really running, leave the panel for the map.
        LaunchedEffect(camRun.value.running) {
            if (camRun.value.running) {
                // The tab moves to MAP only when NavRules picks a different overlay; the panel
                // flag is cleared whenever running turns true, whether or not the overlay changed.
                val next = NavRules.onAlertsStarted(overlay.value, alertStartFromPanel.value)
                if (next != overlay.value) { overlay.value = next; tab.value = Tab.MAP }
                alertStartFromPanel.value = false
            }
        }

        // The single system-back policy (see [NavRules]) — every overlay closes with
        // the same state reset, in one place.
        BackHandler(enabled = overlay.value != Overlay.NONE) {
            // A null from onBack means no parent overlay, so the overlay closes; the safety fields
            // are reset on every back, whichever overlay was open.
            overlay.value = NavRules.onBack(overlay.value) ?: Overlay.NONE
            safetyGo.value = false; safetyReason.value = ""
        }

        // Loaded once; saveAlerts keeps this state and the stored copy equal.
        val alertSettings = remember { mutableStateOf(AlertPrefs.load(ctx)) }
        val camSeenAt = remember { mutableLongStateOf(0L) }
        val mapSelectKey = remember { mutableStateOf<String?>(null) }
        // A tap on a per-sighting notification asks for the map.
        // Jump to it once the app is unlocked.
        val pendingCam = pendingCamKey
        // Root is composed only while unlocked, and each new composition reruns this effect. A key
        // that arrived while locked is therefore routed right after unlock. Results other than
        // ShowOnMap leave pendingCamKey set.
        LaunchedEffect(pendingCam) {
            val act = AlertTap.route(locked, pendingCam)
            if (act is AlertTap.Action.ShowOnMap) {
                // Nothing else may be drawn over the map we are opening.
                overlay.value = Overlay.NONE
                tab.value = Tab.MAP
                mapSelectKey.value = act.key
                pendingCamKey = null
            }
        }

        // Recomputed on the 5 s slot and when the alert screen opens, not on every clock tick.
        val camProblems = remember(alertSettings.value, now.longValue / 5_000, alertsOpen) {
            if (alertsOpen) AlertNotifier.problems(ctx, alertSettings.value)
            else emptyList()
        }

        // The POST_NOTIFICATIONS answer gates nothing here: alerts still start and
        // only the notifications stay off.
        val notifLauncher =
            rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
                if (!granted) Toast.makeText(
                    ctx,
                    "Notifications are off: alerts will only show inside EzRadar. " +
                            "You can allow them in Android Settings.",
                    Toast.LENGTH_LONG,
                ).show()
                // Reached for both answers; a denial only adds the toast first.
                startAlerts(ctx, this)
            }

        // Bumped on every location permission result, so screens given it can check the grant
        // again.
        val locPermTick = remember { mutableIntStateOf(0) }
        val locLauncher =
            rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { res ->
                locPermTick.intValue++
                if (res.values.none { it }) {
                    Toast.makeText(
                        ctx,
                        "EzRadar needs Location permission to show you on the map. " +
                                "You can allow it in Android Settings › Apps › EzRadar.",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }

        // Denial maps to honest copy instead of a generic start failure.
        val recLauncher =
            rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { res ->
                PermissionResultCallback(ctx, pendingRecKind, this, lockAfterRec, lockAfterPending)(res)
            }

        // A quick-record start closes the safety sheet once the recorder is running.
        LaunchedEffect(recUi.value.phase, recUi.value.message, quickPending.value) {
            if (quickPending.value && recUi.value.phase == RecPhase.RECORDING) {
                quickPending.value = false
                if (overlay.value == Overlay.SAFETY) {
                    overlay.value = Overlay.NONE
                    safetyGo.value = false; safetyReason.value = ""
                }
            }
            // A quick start the recorder refused ends as IDLE with a message; clearing the flag
            // then stops a later, unrelated recording from closing the sheet.
            if (quickPending.value && recUi.value.phase == RecPhase.IDLE && recUi.value.message.isNotEmpty()) quickPending.value = false
        }
        // lockAfterRec: engage the lock shortly after recording starts.
        LaunchedEffect(recUi.value.phase, lockAfterPending.value) {
            // Armed by beginRecording. Once the recorder reports RECORDING, the lock engages 1.2 s
            // later.
            if (lockAfterPending.value && recUi.value.phase == RecPhase.RECORDING) {
                // Cleared after the wait: clearing a key of this effect before it would cancel the wait.
                kotlinx.coroutines.delay(1_200)
                lockAfterPending.value = false
                // lockNow reaches lockListener, which sets locked and so removes Root from
                // composition.
                lock.lockNow()
            }
            // A refusal leaves nothing recording — drop the pending lock too.
            if (lockAfterPending.value && recUi.value.phase == RecPhase.IDLE && recUi.value.message.isNotEmpty()) {
                lockAfterPending.value = false
            }
        }

        // Until the core set is granted, only PermissionScreen is drawn. The return skips
        // everything below, though the effects declared above stay active.
        if (!coreOk) {
            PermissionScreen(
                states = perms, locationOn = locOn,
                onGrant = { launcher.launch(Perms.all().map { it.first }.toTypedArray()) },
                onOpenLocation = { startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)) },
                onOpenAppSettings = {
                    startActivity(
                        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName"))
                    )
                },
            )
            return
        }

        // With the core set granted, ask once for whatever is still missing.
        LaunchedEffect(Unit) { requestMissingPermissions(launcher, ctx) }

        // One overlay at most: the root draws the bars, the banners, the overlay or the tab, and
        // the dialogs over them.
        CompositionLocalProvider(
            LocalIntel provides IntelUi(intel.value.flags, intelPrefs.value.mine),
            LocalFollow provides FollowUi(followEv, followSafe)
        ) {
            // Built positionally with all of Root's state and invoked at once, on every
            // recomposition; the argument order must match MainActivityRoot's parameters.
            MainActivityRoot(
                overlay, intelOpen, alertsOpen, recDefaults, recUi, ctx, this, safetyReason, safetyGo,
                soundOn, camRun, quickPending, lockAfterRec, lockAfterPending, pinMode, health, tab,
                safetyOpen, camProblems, notifLauncher, recList, recLauncher, devices, intel,
                scanAlerts, intelPrefs, viewFilter, follow, detectorOpen, detectorPermLauncher,
                flipperOpen, locOn, gmapTarget, goLat, goLon, goLabel, goPrecision, locLauncher, now,
                detectorNotice, camLast, camSeenAt, mapSelectKey, alertSettings, alertStartFromPanel,
                consentFor, pendingRecKind, safetyTick, recDefaultKind, debrief, selected,
                detectorLink, detectorLog, flipper, flipperImports, recentHistory, listUi, mapLayers,
                locPermTick, rules, cooldownSec, bleEnabled, followPrefs, perms, historyWindowMs,
            )()
        }
    }

    // === diag ===
    internal fun diagState(h: Health, perms: List<Pair<String, Boolean>>, locOn: Boolean, logged: Int, rules: Int): DiagState {
        // Missing services give safe defaults: wifiOn becomes false, btOn is null when the manager
        // or adapter is absent, and throttleEnabled is null below API 30, where
        // isScanThrottleEnabled does not exist.
        val wm = applicationContext.getSystemService(WifiManager::class.java)
        val bt = getSystemService(BluetoothManager::class.java)
        val btOn = bt?.adapter?.isEnabled
        val throttleOn = if (Build.VERSION.SDK_INT >= 30) wm?.isScanThrottleEnabled else null
        return DiagState(
            health = h, perms = perms,
            locationOn = locOn, wifiOn = wm?.isWifiEnabled == true,
            btOn = btOn, throttleEnabled = throttleOn,
            ouiHeader = engine.oui.header, ouiSize = engine.oui.size,
            buildId = Exporter.buildId(),
            platform = "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT}) · ${Build.MANUFACTURER} ${Build.MODEL}",
            logged = logged, rules = rules,
        )
    }

    /**
     * These functions take the context and activity as arguments, so launcher callbacks and
     * screens can call them without holding Root's scope.
     */
    companion object {
        /** Starts camera alerts, or sends the user to Location settings while Location is off. */
        fun startAlerts(ctx: Context, activity: MainActivity) {
            // Location is checked at start time; while it is off, the service is not started and
            // the user is sent to the system location settings.
            if (!Perms.locationOn(ctx)) {
                Toast.makeText(ctx, "Turn on Location first.", Toast.LENGTH_LONG).show()
                activity.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                return
            }
            CameraAlertService.start(ctx)
        }

        /** Asks for POST_NOTIFICATIONS first where it is a runtime permission; alerts
         *  start either way. */
        fun requestStartAlerts(
            ctx: Context,
            notifLauncher: ManagedActivityResultLauncher<String, Boolean>,
            activity: MainActivity,
        ) {
            // Sub-API-33 notifications need no runtime permission.
            if (Build.VERSION.SDK_INT >= 33 &&
                !Perms.granted(ctx, Manifest.permission.POST_NOTIFICATIONS)
            ) {
                // The notifLauncher callback in Root calls startAlerts whatever the answer.
                notifLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            } else {
                startAlerts(ctx, activity)
            }
        }

        /**
         * Updates the UI state first and then persists, so the screen changes even before the
         * write completes.
         */
        fun saveAlerts(ctx: Context, alertSettings: MutableState<AlertSettings>, settings: AlertSettings) {
            alertSettings.value = settings
            AlertPrefs.save(ctx, settings)
        }

        /** The recording permission result: one refusal cancels, else the pending kind starts. */
        @Suppress("UNCHECKED_CAST")
        fun handleResult(
            ctx: Context,
            pendingKind: MutableState<*>,
            activity: MainActivity,
            lockAfterRec: MutableState<*>,
            lockAfterPending: MutableState<*>,
            result: Map<*, *>,
        ) {
            // The pending kind is taken and cleared before anything else, so a later result cannot
            // start it again. The unchecked casts require callers to pass a RecKind? state and
            // Boolean states.
            val kind = pendingKind.value as RecKind?
            (pendingKind as MutableState<RecKind?>).value = null
            if (kind == null) return
            // Any value that is not exactly true cancels the start. For example, a VIDEO request
            // with the camera denied shows the toast naming microphone and camera. An empty map
            // holds no refusal and goes on to beginRecording.
            if (result.values.any { it != true }) {
                Toast.makeText(
                    ctx,
                    "EzRadar needs microphone" +
                            (if (kind == RecKind.VIDEO) " and camera" else "") +
                            " permission to record. You can allow it in Android " +
                            "Settings › Apps › EzRadar › Permissions.",
                    Toast.LENGTH_LONG,
                ).show()
                return
            }
            beginRecording(ctx, activity, lockAfterRec as MutableState<Boolean>, lockAfterPending as MutableState<Boolean>, kind)
        }

        /** Microphone, plus camera for video. All granted starts directly; anything missing goes
         *  through one grouped request, and [pendingKind] holds the kind until its result. */
        fun requestRecording(
            recPermLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
            ctx: Context,
            activity: MainActivity,
            lockAfterRec: MutableState<Boolean>,
            lockAfterPending: MutableState<Boolean>,
            pendingKind: MutableState<RecKind?>,
            kind: RecKind,
        ) {
            // Example: VIDEO with the microphone already granted and the camera not gives missing
            // = [CAMERA], so only the camera is requested.
            val missing = buildList {
                add(Manifest.permission.RECORD_AUDIO)
                if (kind == RecKind.VIDEO) add(Manifest.permission.CAMERA)
            }.filterNot { Perms.granted(ctx, it) }
            // When nothing is missing, recording starts now and pendingKind is left untouched.
            if (missing.isEmpty()) beginRecording(ctx, activity, lockAfterRec, lockAfterPending, kind)
            else {
                pendingKind.value = kind
                recPermLauncher.launch(missing.toTypedArray())
            }
        }

        /** The one side-effecting recording start: refuses with a toast when the store check
         *  fails, otherwise starts the service and arms lock-after-record. */
        fun beginRecording(
            ctx: Context,
            activity: MainActivity,
            lockAfterRec: MutableState<Boolean>,
            lockAfterPending: MutableState<Boolean>,
            kind: RecKind,
        ) {
            // startCheck returns a message when the kind cannot start with the current free space,
            // and null otherwise; a message is shown as a toast and nothing starts.
            RecLimits.startCheck(kind, RecorderBus.freeBytes(ctx))?.let {
                Toast.makeText(ctx, it, Toast.LENGTH_LONG).show()
                return
            }
            RecorderService.start(ctx, kind)
            // Armed only when lock-after-record is on and a lock is set; otherwise it is set to
            // false, which also clears one left over from an earlier start.
            lockAfterPending.value = lockAfterRec.value && activity.lock.isSet
        }
    }
}
