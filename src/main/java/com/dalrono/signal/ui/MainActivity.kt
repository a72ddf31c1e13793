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

    private val engine: ScanEngine get() = (application as SignalApp).engine
    internal val lock: AppLock get() = (application as SignalApp).lock
    private val prefs by lazy { getSharedPreferences("safety_ui", MODE_PRIVATE) }

    /**
     * Starts locked, so nothing from Root is composed until the lock listener says otherwise.
     */
    private var locked by mutableStateOf(true)
    internal var lockUi by mutableStateOf(LockUi())

    /**
     * Lock changes are applied on the UI thread because they touch window flags and Compose state.
     */
    private val lockListener: (Boolean) -> Unit = { isLocked ->
        runOnUiThread {
            locked = isLocked
            applySecure()
            // Locking also ends any Flipper session, so no link stays open behind the lock screen.
            if (isLocked) FlipperHub.disconnect("EzRadar was locked")
        }
    }

    private var pendingCamKey by mutableStateOf<String?>(null)

    private fun takeAlertIntent(intent: Intent?) {
        if (intent == null) return
        if (intent.action != "com.dalrono.signal.SHOW_CAMERA") return
        pendingCamKey = intent.getStringExtra("camKey")
        // Rewriting the action marks this Intent as consumed, so passing the same object through
        // here again returns early and cannot reopen the map.
        intent.action = Intent.ACTION_MAIN
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent() pointing at the newest intent.
        setIntent(intent)
        takeAlertIntent(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lock.observe(lockListener)
        applySecure()
        // Only on a fresh start. After recreation the launch intent is the old one, and acting on
        // it again would jump back to a sighting already handled.
        if (savedInstanceState == null) takeAlertIntent(intent)
        setContent {
            SignalTheme {
                val locked = locked
                if (locked) {
                    Locked()
                } else {
                    Root()
                }
            }
        }
    }

    override fun onDestroy() {
        // The observer is removed before teardown so a late lock change cannot touch a destroyed
        // window.
        lock.removeObserver(lockListener)
        super.onDestroy()
    }

    override fun onStart() {
        super.onStart()
        engine.setForeground(true)
    }

    override fun onStop() {
        engine.setForeground(false)
        // A rotation or other configuration change is not leaving the app, so the Flipper link and
        // the lock's background handling are left alone. The foreground flag above is cleared
        // either way.
        if (!isChangingConfigurations) {
            // Only the active Flipper session is ended here, unlike the full disconnect on lock.
            FlipperHub.disconnectActive("You left EzRadar")
            lock.onBackground()
        }
        super.onStop()
    }

    private val hideRecents: Boolean get() = prefs.getBoolean("hideRecents", true)

    private val biometricOn: Boolean get() = prefs.getBoolean("biometric", false) && biometricAvailable()

    internal fun applySecure() {
        // FLAG_SECURE is set only while a lock exists and hideRecents is on. hideRecents defaults
        // to on, so setting a lock hides screenshots unless the user opted out.
        val hideNow = lock.isSet && hideRecents
        if (hideNow) window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // API 33 and above also drops the recents thumbnail. Older versions rely on FLAG_SECURE
        // alone.
        if (Build.VERSION.SDK_INT >= 33) setRecentsScreenshotEnabled(!hideNow)
    }

    private fun biometricAvailable(): Boolean {
        // The authenticator constants and canAuthenticate(int) need API 30. Below that, and on any
        // failure of the query, biometrics count as unavailable.
        if (Build.VERSION.SDK_INT < 30) return false
        return runCatching {
            getSystemService(BiometricManager::class.java)
                .canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) ==
                BiometricManager.BIOMETRIC_SUCCESS
        }.getOrDefault(false)
    }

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
                    // A biometric success also resets lockUi, clearing any wrong-PIN error or busy
                    // state.
                    lock.unlockTrusted()
                    lockUi = LockUi()
                }
            })
    }

    @Composable
    private fun Locked() {
        val recUi by RecorderBus.state.collectAsStateWithLifecycle()
        val camRun by CameraAlertBus.run.collectAsStateWithLifecycle()
        var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
        LaunchedEffect(Unit) {
            while (true) {
                now = System.currentTimeMillis()
                // Re-key lockUi on throttle changes only
                val w = lock.throttle().waitMs(now)
                // Only a change involving a positive wait is written, so a negative wait is
                // treated like zero: with waitMs at 0, a reading of -200 is ignored.
                if (w != lockUi.waitMs && (w > 0 || lockUi.waitMs > 0)) lockUi = lockUi.copy(waitMs = w)
                delay(1000)
            }
        }
        val scope = rememberCoroutineScope()
        LaunchedEffect(Unit) {
            // Honour the opt-in: auto-prompt only when enabled.
            if (biometricOn) promptBiometric()
        }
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
        val devices by engine.devices.collectAsStateWithLifecycle()
        val rules by engine.rules.collectAsStateWithLifecycle()
        val health by engine.health.collectAsStateWithLifecycle()
        val soundOn by engine.soundOn.collectAsStateWithLifecycle()
        val viewFilter by engine.viewFilter.collectAsStateWithLifecycle()
        val follow by engine.follow.collectAsStateWithLifecycle()
        val recentHistory by engine.recentHistory.collectAsStateWithLifecycle()
        val scanAlerts by engine.scanAlerts.collectAsStateWithLifecycle()
        val intel by engine.intelState.collectAsStateWithLifecycle()
        val intelPrefs by engine.intelPrefs.collectAsStateWithLifecycle()
        val followEv by engine.followState.collectAsStateWithLifecycle()
        val followPrefs by engine.followPrefs.collectAsStateWithLifecycle()
        val followSafe by engine.followSafe.collectAsStateWithLifecycle()

        // Wall clock; the time-keyed values below are re-read on its slots.
        var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
        LaunchedEffect(Unit) {
            while (true) {
                now = System.currentTimeMillis()
                delay(1_000)
            }
        }

        // Permissions
        var tick by remember { mutableIntStateOf(0) }
        val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { tick++ }
        // Keyed on the 5 s slot of the clock, e.g. now = 12_345 falls in slot 2 until 15_000.
        // Bumping tick after a permission result refreshes at once instead of waiting for the next
        // slot.
        val perms = remember(tick, now / 5_000) { Perms.states(ctx) }
        val coreOk = remember(tick, now / 5_000) { Perms.coreGranted(ctx) }
        // Location can be switched off outside the app, so it is re-read on every 3 s slot.
        val locOn = remember(now / 3_000) { Perms.locationOn(ctx) }

        // Session navigation survives recreation.
        var tab by rememberSaveable { mutableStateOf(Tab.RADAR) }
        var listUi by remember { mutableStateOf(ListUi()) }
        var selected by remember { mutableStateOf<DeviceView?>(null) }
        var mapLayers by remember { mutableStateOf(MapLayers.decode(engine.settings.mapLayers)) }
        var historyWindowMs by remember { mutableLongStateOf(historyWindows.first().first) }
        var labelKey by remember { mutableStateOf<String?>(null) }
        var cooldownSec by remember { mutableIntStateOf(engine.settings.cooldownSec) }
        var bleEnabled by remember { mutableStateOf(engine.settings.bleEnabled) }

        // Recording
        val recUi by RecorderBus.state.collectAsStateWithLifecycle()
        // Which full-screen overlay is open — saveable, so rotation keeps it.
        var overlay by rememberSaveable { mutableStateOf(Overlay.NONE) }
        // Derived views; every mutation goes through [overlay], so only one overlay
        // can ever be on screen.
        val safetyOpen = overlay == Overlay.SAFETY
        val flipperOpen = overlay == Overlay.FLIPPER

        // Detector companion: this screen only mirrors DetectorHub.
        val detectorOpen = overlay == Overlay.DETECTOR
        val detectorLink by DetectorHub.link.collectAsStateWithLifecycle()
        val detectorNotice by DetectorHub.notice.collectAsStateWithLifecycle()
        val detectorLog by DetectorHub.log.collectAsStateWithLifecycle()
        // If the nearby-devices permission is denied we say so on the screen instead
        // of connecting with no explanation.
        val detectorPermLauncher = rememberLauncherForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { results ->
            if (results.values.all { it }) {
                // Connects only when every requested nearby-devices permission was granted.
                DetectorLinkService.startV1(ctx)
            } else {
                // A denial is written into the hub's link state, so the detector screen shows why
                // it did not connect.
                DetectorHub.link.value =
                    LinkState.Failed("Nearby devices permission was not granted")
            }
        }

        val intelOpen = overlay == Overlay.INTEL
        // Intel data is warmed only when its screen opens.
        LaunchedEffect(intelOpen) { if (intelOpen) engine.warmIntel() }

        val flipper by FlipperHub.state.collectAsStateWithLifecycle()
        val flipperImports by FlipperHub.imports.collectAsStateWithLifecycle()
        // Runs on open and on close, so the hub always knows whether its screen is showing.
        LaunchedEffect(flipperOpen) { FlipperHub.setScreenOpen(flipperOpen) }

        var pinMode by remember { mutableStateOf<PinMode?>(null) }

        // "Open in maps" target; saveable so rotation keeps the confirmation.
        var goLat by rememberSaveable { mutableStateOf<Double?>(null) }
        var goLon by rememberSaveable { mutableStateOf<Double?>(null) }
        var goLabel by rememberSaveable { mutableStateOf("") }
        var goPrecision by rememberSaveable { mutableStateOf("") }
        // Both coordinates are needed for a target. The precision is saved by name so it survives
        // rotation, and an empty or unknown name falls back to COORDINATES.
        val gmapTarget = run {
            val lat = goLat; val lon = goLon
            if (lat == null || lon == null) null
            else runCatching { Precision.valueOf(goPrecision) }
                .getOrDefault(Precision.COORDINATES)
                .let { p -> GoTarget(lat, lon, goLabel, p) }
        }

        var recListTick by remember { mutableIntStateOf(0) }
        // Library contents — re-read on every recording state change so a finished
        // recording shows up without a manual refresh.
        val recList = remember(recUi.phase, recUi.message, recListTick, safetyOpen) {
            RecorderBus.store(ctx).list()
        }
        // Recording requested while a permission round-trip is in flight — the
        // launcher result decides whether this kind may start.
        var pendingRecKind by remember { mutableStateOf<RecKind?>(null) }
        var recKind by remember { mutableStateOf<RecKind?>(null) }

        // Safety defaults (survive restart).
        var lockAfterRec by remember { mutableStateOf(prefs.getBoolean("lockAfterRec", false)) }
        // Not persisted. It lives only between a start request and the recorder's answer.
        var lockAfterPending by remember { mutableStateOf(false) }
        var recDefaultKind by remember { mutableStateOf(prefs.getString("recDefaultKind", null)) }
        // Rebuilt on every composition from the saved kind and the lock-after-record choice.
        val recDefaults = RecDefaults.decode(recDefaultKind, lockAfterRec)

        // Safety screen UI
        var safetyGo by rememberSaveable { mutableStateOf(false) }
        var safetyReason by rememberSaveable { mutableStateOf("") }
        // Set by a quick-record start; cleared once the recorder answers.
        var recFlag by remember { mutableStateOf(false) }
        rememberCoroutineScope()

        // Camera alerts
        val camRun by CameraAlertBus.run.collectAsStateWithLifecycle()
        val camLast by CameraAlertBus.last.collectAsStateWithLifecycle()
        val alertsOpen = overlay == Overlay.ALERTS
        var alertsStarting by remember { mutableStateOf(false) }
        // Once the detector is really running, leave the alert settings for the map.
        LaunchedEffect(camRun.running) {
            if (camRun.running) {
                alertsStarting = false
                if (overlay == Overlay.ALERTS) {
                    overlay = Overlay.NONE
                    tab = Tab.MAP
                }
            }
        }

        // The single system-back policy (see [NavRules]) — every overlay closes with
        // the same state reset, in one place.
        BackHandler(enabled = overlay != Overlay.NONE) {
            // NavRules decides where back goes; a null answer means close to the main screen. The
            // safety screen's setup flag and reason are always reset.
            overlay = NavRules.onBack(overlay) ?: Overlay.NONE
            safetyGo = false; safetyReason = ""
        }

        // Loaded once per composition of Root. Later changes go through saveAlerts.
        var alertSettings by remember { mutableStateOf(AlertPrefs.load(ctx)) }
        var camSeenAt by remember { mutableLongStateOf(0L) }
        var mapSelectKey by remember { mutableStateOf<String?>(null) }
        // A tap on a per-sighting notification asks for the map.
        // Jump to it once the app is unlocked.
        val pendingCam = pendingCamKey
        // Re-runs whenever a new camera key arrives. The key is cleared only when the tap routes
        // to the map, so any other answer leaves it pending.
        LaunchedEffect(pendingCam) {
            val camKey = pendingCam
            val act = AlertTap.route(locked, camKey)
            if (act is AlertTap.Action.ShowOnMap) {
                // Nothing else may be drawn over the map we are opening.
                overlay = Overlay.NONE
                tab = Tab.MAP
                mapSelectKey = act.key
                pendingCamKey = null
            }
        }

        fun saveAlerts(settings: AlertSettings) {
            // The screen state is updated first, then the same settings are persisted.
            alertSettings = settings
            AlertPrefs.save(ctx, settings)
        }

        // Recomputed on the 5 s slot and when the alert screen opens, not on every clock tick.
        val camProblems = remember(alertSettings, now / 5_000, alertsOpen) {
            if (alertsOpen) AlertNotifier.problems(ctx, alertSettings)
            else emptyList()
        }

        fun startAlerts() {
            // With Location off the service is not started. The user is sent to the system
            // Location settings instead.
            if (!Perms.locationOn(ctx)) {
                Toast.makeText(ctx, "Turn on Location first.", Toast.LENGTH_LONG).show()
                startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                return
            }
            CameraAlertService.start(ctx)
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
                // Runs whether or not notifications were granted.
                startAlerts()
            }

        var permCount by remember { mutableIntStateOf(0) }
        val locLauncher =
            rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { res ->
                permCount++
                if (res.values.none { it }) {
                    Toast.makeText(
                        ctx,
                        "EzRadar needs Location permission to show you on the map. " +
                                "You can allow it in Android Settings › Apps › EzRadar.",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }

        /** The one side-effecting recording start: refuses with a toast when the store
         *  check fails, otherwise starts the service and arms lock-after-record. */
        fun beginRecording(kind: RecKind) {
            // A non-null result is the refusal message, and nothing is started.
            val lockBlock = RecLimits.startCheck(kind, RecorderBus.freeBytes(ctx))
            if (lockBlock != null) {
                Toast.makeText(ctx, lockBlock, Toast.LENGTH_LONG).show()
                return
            }
            RecorderService.start(ctx, kind)
            // Lock-after-record is armed only when a lock exists to engage.
            lockAfterPending = lockAfterRec && lock.isSet
        }

        // Denial maps to honest copy instead of a generic start failure.
        val recLauncher =
            rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { res ->
                val kind = pendingRecKind
                // Cleared before any check, so a later result cannot start a stale kind.
                pendingRecKind = null
                if (kind == null) return@rememberLauncherForActivityResult
                // One refusal is enough to cancel. Video needs both microphone and camera.
                if (res.values.any { !it }) {
                    Toast.makeText(
                        ctx,
                        "EzRadar needs microphone" +
                                (if (kind == RecKind.VIDEO) " and camera" else "") +
                                " permission to record. You can allow it in Android " +
                                "Settings › Apps › EzRadar › Permissions.",
                        Toast.LENGTH_LONG,
                    ).show()
                    return@rememberLauncherForActivityResult
                }
                beginRecording(kind)
            }

        /** Asks for POST_NOTIFICATIONS first where it is a runtime permission; alerts
         *  start either way. */
        fun requestStartAlerts(
            notifLauncher: ManagedActivityResultLauncher<String, Boolean>,
        ) {
            // Sub-API-33 notifications need no runtime permission.
            if (Build.VERSION.SDK_INT >= 33 &&
                !Perms.granted(ctx, Manifest.permission.POST_NOTIFICATIONS)
            ) {
                notifLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            } else {
                startAlerts()
            }
        }

        /** Microphone, plus camera for video. All granted starts directly; anything
         *  missing goes through one grouped request. */
        fun requestRecording(kind: RecKind) {
            val needed = buildList {
                add(Manifest.permission.RECORD_AUDIO)
                if (kind == RecKind.VIDEO) add(Manifest.permission.CAMERA)
            }
            // Only the missing permissions are requested. If none are missing, recording begins
            // without a dialog.
            val missing = needed.filterNot { Perms.granted(ctx, it) }
            if (missing.isEmpty()) beginRecording(kind)
            else {
                pendingRecKind = kind
                recLauncher.launch(missing.toTypedArray())
            }
        }

        fun openSafety(reason: String = "", autoGrant: Boolean = false) {
            overlay = Overlay.SAFETY; safetyReason = reason; safetyGo = autoGrant
        }

        /** The main mic button: either it starts a recording on this tap, or it opens
         *  the safety screen (set-up or with the reason it cannot start). */
        fun quickRecordTap() {
            when (val d = RecQuick.onTap(
                d = recDefaults,
                phase = recUi.phase,
                hasMic = Perms.granted(ctx, Manifest.permission.RECORD_AUDIO),
                hasCameraPerm = Perms.granted(ctx, Manifest.permission.CAMERA),
                hasCameraHw = packageManager
                    .hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY),
                freeBytes = RecorderBus.freeBytes(ctx),
            )) {
                is RecQuick.Decision.Start -> {
                    recFlag = true; beginRecording(d.kind)
                }
                is RecQuick.Decision.Setup -> openSafety(autoGrant = true)
                is RecQuick.Decision.ShowSafety -> openSafety(reason = d.reason)
            }
        }

        // A quick-record start closes the safety sheet once the recorder is running.
        LaunchedEffect(recUi.phase, recUi.message, recFlag) {
            // Once recording runs after a quick start, the flag is dropped and an open safety
            // sheet closes.
            if (recFlag && recUi.phase == RecPhase.RECORDING) {
                recFlag = false
                if (overlay == Overlay.SAFETY) {
                    overlay = Overlay.NONE
                    safetyGo = false; safetyReason = ""
                }
            }
            // An idle phase with a message is a refusal, which also ends the wait.
            if (recFlag && recUi.phase == RecPhase.IDLE && recUi.message.isNotEmpty()) recFlag = false
        }
        // lockAfterRec: engage the lock shortly after recording starts.
        LaunchedEffect(recUi.phase, lockAfterPending) {
            if (lockAfterPending && recUi.phase == RecPhase.RECORDING) {
                lockAfterPending = false
                kotlinx.coroutines.delay(1_200)
                lock.lockNow()
            }
            // A refusal leaves nothing recording — drop the pending lock too.
            if (lockAfterPending && recUi.phase == RecPhase.IDLE && recUi.message.isNotEmpty()) {
                lockAfterPending = false
            }
        }

        // Until the core permissions are granted, only the permission screen is drawn. Nothing
        // below, effects included, is composed.
        if (!coreOk) {
            PermissionScreen(
                perms = perms, locationOn = locOn,
                onRequest = { launcher.launch(Perms.all().map { it.first }.toTypedArray()) },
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
        LaunchedEffect(Unit) {
            val ungranted = Perms.all()
                .map { it.first }
                .filter { !Perms.granted(ctx, it) }
                .toTypedArray()
            if (ungranted.isNotEmpty()) launcher.launch(ungranted)
        }

        // Exactly one value of overlay is set, so at most one of these screens matches. The first
        // match replaces the main screen and its dialogs.
        CompositionLocalProvider(
            LocalIntel provides IntelUi(intel.flags, intelPrefs.mine),
            LocalFollow provides FollowUi(followEv, followSafe)
        ) {
            if (intelOpen) {
                IntelScreen(
                    state = intel,
                    prefs = intelPrefs,
                    devices = devices,
                    onClose = { overlay = Overlay.NONE },
                )
                return@CompositionLocalProvider
            }
            if (flipperOpen) {
                FlipperScreen(
                    state = flipper,
                    imports = flipperImports,
                    onClose = { overlay = Overlay.NONE },
                )
                return@CompositionLocalProvider
            }
            if (detectorOpen) {
                DetectorScreen(
                    link = detectorLink,
                    notice = detectorNotice,
                    log = detectorLog,
                    a = DetectorActions(
                        onLinkV1 = { detectorPermLauncher.launch(Perms.nearbyDevices()) },
                        onSimulate = { DetectorLinkService.startSim(ctx, it) },
                        onStop = { DetectorLinkService.stop(ctx) },
                        onClose = { overlay = Overlay.NONE },
                    ),
                )
                return@CompositionLocalProvider
            }
            if (safetyOpen) {
                SafetyScreen(
                    rec = recUi,
                    files = recList,
                    reason = safetyReason,
                    setup = safetyGo,
                    defaults = recDefaults,
                    chosenKind = recKind,
                    onChooseKind = { recKind = it },
                    onRecord = { kind -> requestRecording(kind) },
                    onStop = { RecorderService.stop(ctx) },
                    onSetDefaultKind = { k ->
                        recDefaultKind = k
                        prefs.edit().putString("recDefaultKind", k).apply()
                    },
                    lockAfterRec = lockAfterRec,
                    lockAvailable = lock.isSet,
                    onSetLockAfterRec = {
                        lockAfterRec = it
                        prefs.edit().putBoolean("lockAfterRec", it).apply()
                    },
                    onFilesChanged = { recListTick++ },
                    onClose = { overlay = Overlay.NONE; safetyGo = false; safetyReason = "" },
                )
                return@CompositionLocalProvider
            }
            if (alertsOpen) {
                // Re-read only when a location permission request returns.
                val locationGranted = remember(permCount) {
                    Perms.granted(ctx, Manifest.permission.ACCESS_FINE_LOCATION)
                }
                AlertsScreen(
                    settings = alertSettings,
                    onSettings = { saveAlerts(it) },
                    problems = camProblems,
                    run = camRun,
                    starting = alertsStarting,
                    locationOn = locOn,
                    locationGranted = locationGranted,
                    onGrantLocation = { locLauncher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)) },
                    onStart = { alertsStarting = true; requestStartAlerts(notifLauncher) },
                    onStop = { CameraAlertService.stop(ctx) },
                    onClose = { overlay = Overlay.NONE },
                )
                return@CompositionLocalProvider
            }
            MainScreen(
                tab = tab,
                onTab = { tab = it },
                now = now,
                engine = engine,
                devices = devices,
                rules = rules,
                health = health,
                scanAlerts = scanAlerts,
                viewFilter = viewFilter,
                follow = follow,
                followPrefs = followPrefs,
                recentHistory = recentHistory,
                soundOn = soundOn,
                listUi = listUi,
                onListUi = { listUi = it },
                onSelect = { selected = it },
                onLabel = { labelKey = it },
                mapLayers = mapLayers,
                onMapLayers = { mapLayers = it },
                mapSelectKey = mapSelectKey,
                onMapSelectKey = { mapSelectKey = it },
                onGo = { lat, lon, label, precision ->
                    goLat = lat; goLon = lon; goLabel = label; goPrecision = precision.name
                },
                rec = recUi,
                recDefaults = recDefaults,
                onQuickRecord = { quickRecordTap() },
                onOpenSafety = { openSafety() },
                camRun = camRun,
                camLast = camLast,
                camSeenAt = camSeenAt,
                onCamSeen = { camSeenAt = now },
                cooldownSec = cooldownSec,
                onCooldown = { cooldownSec = it },
                bleEnabled = bleEnabled,
                onBleEnabled = { bleEnabled = it },
                detectorLink = detectorLink,
                onOverlay = { overlay = it },
                onSetPin = { pinMode = it },
                diag = { diagState(health, perms, locOn, devices.size, rules.size) },
            )
            // Dialogs are drawn only over the main screen, never over an overlay.
            selected?.let { device ->
                DeviceDialog(
                    device = device,
                    historyWindowMs = historyWindowMs,
                    onHistoryWindow = { historyWindowMs = it },
                    onDismiss = { selected = null },
                )
            }
            labelKey?.let { key ->
                LabelDialog(key = key, onDismiss = { labelKey = null })
            }
            pinMode?.let { mode ->
                PinDialog(mode = mode, onDone = { pinMode = null; applySecure() })
            }
            gmapTarget?.let { target ->
                GoDialog(target = target, onDismiss = { goLat = null; goLon = null })
            }
        }
    }

    // === diag ===
    private fun diagState(h: Health, perms: List<Pair<String, Boolean>>, locOn: Boolean, logged: Int, rules: Int): DiagState {
        // WifiManager is taken from the application context so it does not hold onto this
        // activity.
        val wm = applicationContext.getSystemService(WifiManager::class.java)
        val bt = getSystemService(BluetoothManager::class.java)
        // Null when the device has no Bluetooth adapter.
        val btOn = bt?.adapter?.isEnabled
        // The scan-throttle setting can be read only from API 30. Below that it is reported as
        // unknown.
        val throttleOn = if (Build.VERSION.SDK_INT >= 30) wm?.isScanThrottleEnabled else null
        return DiagState(
            health = h, perms = perms,
            locationOn = locOn, wifiOn = wm?.isWifiEnabled == true,
            btOn = btOn, throttleOn = throttleOn,
            ouiSource = engine.oui.header, ouiSize = engine.oui.size,
            buildId = Exporter.buildId(),
            deviceInfo = "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT}) · ${Build.MANUFACTURER} ${Build.MODEL}",
            loggedDevices = logged, rulesCount = rules,
        )
    }

    companion object {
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
            val missing = buildList {
                add(Manifest.permission.RECORD_AUDIO)
                if (kind == RecKind.VIDEO) add(Manifest.permission.CAMERA)
            }.filterNot { Perms.granted(ctx, it) }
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
            RecLimits.startCheck(kind, RecorderBus.freeBytes(ctx))?.let {
                Toast.makeText(ctx, it, Toast.LENGTH_LONG).show()
                return
            }
            RecorderService.start(ctx, kind)
            // Lock-after-record is armed only when a lock exists to engage.
            lockAfterPending.value = lockAfterRec.value && activity.lock.isSet
        }

        /** Asks for POST_NOTIFICATIONS first where it is a runtime permission; alerts
         *  start either way (the launcher's callback starts them). */
        fun requestStartAlerts(
            ctx: Context,
            notifLauncher: ManagedActivityResultLauncher<String, Boolean>,
            activity: MainActivity,
        ) {
            // Sub-API-33 notifications need no runtime permission.
            if (Build.VERSION.SDK_INT >= 33 &&
                !Perms.granted(ctx, Manifest.permission.POST_NOTIFICATIONS)
            ) {
                notifLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            } else {
                startAlerts(ctx, activity)
            }
        }

        /** With Location off the service is not started; the user is sent to the system
         *  Location settings instead. */
        fun startAlerts(ctx: Context, activity: MainActivity) {
            if (!Perms.locationOn(ctx)) {
                Toast.makeText(ctx, "Turn on Location first.", Toast.LENGTH_LONG).show()
                activity.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                return
            }
            CameraAlertService.start(ctx)
        }

        /** The screen state is updated first, then the same settings are persisted. */
        fun saveAlerts(ctx: Context, alertSettings: MutableState<AlertSettings>, settings: AlertSettings) {
            alertSettings.value = settings
            AlertPrefs.save(ctx, settings)
        }
    }
}
