package com.dalrono.signal.alerts

import android.Manifest
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.dalrono.signal.map.AndroidLocationSource
import com.dalrono.signal.map.CamLayer
import com.dalrono.signal.map.CameraData
import com.dalrono.signal.map.LiveLocation
import com.dalrono.signal.map.LocStatus
import com.dalrono.signal.map.LocUi
import com.dalrono.signal.map.MapAssets

/**
 * Foreground camera alerts. Stops on an explicit stop (notification or in-app),
 * a location-permission revocation, location being turned off, or Android
 * destroying the service.
 */
class CameraAlertService : Service() {

    private val main = Handler(Looper.getMainLooper())
    private var live: LiveLocation? = null
    private var cams: CameraData? = null
    private var engine: AlertEngine? = null
    private var settings = AlertSettings()      // live, updated when prefs change
    private var running = false
    /**
     * Starts below any real timestamp, so the first fix always counts as new.
     */
    private var lastFixNs = Long.MIN_VALUE
    private var lastGate: GateReason? = null    // re-post status only on change
    private var lastAnyOn: Boolean? = null
    /**
     * No settings radius is -1, so the first refreshStatus always posts.
     */
    private var lastRadius = -1

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Re-posts itself every 1000 ms while running; stopAll removes it, and the running check ends
     * a run already queued.
     */
    private val ticker = object : Runnable {
        override fun run() {
            if (!running) return
            live?.tick()
            main.postDelayed(this, 1000)
        }
    }

    // Settings are read live, so toggles/tones apply without restarting.
    private val prefsListener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
        settings = AlertPrefs.load(this)
        refreshStatus(force = true)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            stopAll("Stopped by you")
            return START_NOT_STICKY
        }
        // A live run is not stopped here; only an idle instance ends itself.
        if (!AlertStartPolicy.shouldRun(intent?.action, running)) {
            if (!running) stopSelf()
            return START_NOT_STICKY
        }
        // A duplicate START arriving while already running is a no-op: the
        // running instance is authoritative; onStartCommand does not retune it.
        if (intent?.action == ACTION_START && !running) start()
        // Never sticky: Android does not restart the service after killing it.
        return START_NOT_STICKY
    }

    private fun has(p: String) =
        ContextCompat.checkSelfPermission(this, p) == PackageManager.PERMISSION_GRANTED

    private fun start() {
        settings = AlertPrefs.load(this)
        AlertNotifier.ensureChannels(this)
        // Either fine or coarse permission is enough to start.
        if (!has(Manifest.permission.ACCESS_FINE_LOCATION) &&
            !has(Manifest.permission.ACCESS_COARSE_LOCATION)
        ) {
            // Enter the foreground briefly (no location type) before stopping, as a foreground start requires.
            runCatching {
                ServiceCompat.startForeground(this, AlertNotifier.ID_STATUS,
                    AlertNotifier.status(this, AlertRun(message = "Location permission is missing"), settings), 0)
            }
            fail("Location permission is missing"); return
        }
        val stateRun = AlertRun(running = true, message = "")
        try {
            // Status notification id 80; refreshStatus re-posts on 80 to update it in place, while
            // alerts use 81. The location type applies only on API 29 and up.
            ServiceCompat.startForeground(
                this, AlertNotifier.ID_STATUS,
                AlertNotifier.status(this, stateRun, settings),
                if (Build.VERSION.SDK_INT >= 29)
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION else 0
            )
        } catch (e: Exception) {
            fail("Android didn't allow camera alerts to start (${e.javaClass.simpleName}). Open EzRadar and tap Start again.")
            return
        }
        // Bundled camera data; if it can't load we must not run with no cams.
        val loaded = runCatching { MapAssets.load(this).second }.getOrNull()
            ?: run { fail("Camera data couldn't be loaded"); return }
        cams = loaded
        engine = AlertEngine(loaded.points)
        // Set only after the engine exists, so callbacks gated on running have an engine to use.
        running = true
        CameraAlertBus.run.value = stateRun
        CameraAlertBus.settings.value = settings
        AlertPrefs.listen(this, prefsListener)
        live = LiveLocation(AndroidLocationSource(this), { SystemClock.elapsedRealtimeNanos() }, ::onLoc).also { it.start() }
        main.postDelayed(ticker, 1000)
    }

    private fun onLoc(u: LocUi) {
        if (!running) return
        // A pulled permission must end the alerting run — never leave a
        // foreground service alerting after access was removed.
        if (u.status == LocStatus.NO_PERMISSION) {
            stopAll("Stopped: location permission was removed"); return
        }
        // Location being turned off also ends the run.
        if (u.status == LocStatus.LOCATION_OFF) {
            stopAll("Stopped: location was turned off"); return
        }
        val eng = engine ?: return
        val f = u.fix
        var shown: AlertEvent? = null
        // Only a new fix timestamp with LIVE status reaches onFix; a repeated fix or any other
        // status goes to onStatus instead.
        if (f != null && f.elapsedNanos != lastFixNs && u.status == LocStatus.LIVE) {
            lastFixNs = f.elapsedNanos
            shown = eng.onFix(f, u.status, SystemClock.elapsedRealtimeNanos(), settings)
        } else {
            eng.onStatus(u.status)
        }
        // copy keeps the alerts count and other run fields.
        CameraAlertBus.run.value = CameraAlertBus.run.value.copy(gate = eng.gate, loc = u.status)
        shown?.let { post(it) }
        refreshStatus()
    }

    private fun post(e: AlertEvent) {
        // Date (first 10 chars of asOf) of the alerting camera's layer data.
        val d = cams?.layers?.get(
            when (e.primary.layer) {
                CamLayer.LADOT -> "ladot"
                CamLayer.SPEED_CITY -> "speed"
                CamLayer.RED_LIGHT -> "redlight"
                CamLayer.OSM_ALPR -> "osm"
                CamLayer.CALTRANS -> "caltrans"
            }
        )?.asOf?.take(10)
        // A failed notify is ignored; the in-app record below is still updated.
        runCatching {
            NotificationManagerCompat.from(this).notify(AlertNotifier.ID_ALERT, AlertNotifier.alert(this, e, d))
        }
        CameraAlertBus.last.value = ShownAlert(
            key = e.primary.key, title = AlertText.title(e), text = AlertText.body(e, d),
            atElapsedMs = SystemClock.elapsedRealtime(), silent = e.silent)
        CameraAlertBus.run.value = CameraAlertBus.run.value.copy(alerts = CameraAlertBus.run.value.alerts + 1)
    }

    /** Refresh the status notification only when gate/coverage changed (not per fix). */
    private fun refreshStatus(force: Boolean = false) {
        val g = CameraAlertBus.run.value.gate
        // Per-fix calls return here unless gate, anyOn or radius changed.
        if (!force && g == lastGate && settings.anyOn() == lastAnyOn && settings.radiusM == lastRadius) return
        lastGate = g; lastAnyOn = settings.anyOn(); lastRadius = settings.radiusM
        // After stop, a late prefs change must not re-post the status notification.
        if (running) runCatching {
            NotificationManagerCompat.from(this).notify(
                AlertNotifier.ID_STATUS, AlertNotifier.status(this, CameraAlertBus.run.value, settings))
        }
    }

    /** Could not start: report the message and stop. */
    private fun fail(msg: String) {
        CameraAlertBus.run.value = AlertRun(message = msg)
        runCatching { stopForeground(STOP_FOREGROUND_REMOVE) }
        stopSelf()
    }

    private fun stopAll(reason: String) {
        // A stop after a failed start keeps the failure message instead of the stop reason.
        val wasRunning = running
        running = false
        main.removeCallbacks(ticker)
        live?.stop(); live = null
        engine?.reset(); engine = null
        runCatching { AlertPrefs.unlisten(this, prefsListener) }
        runCatching { NotificationManagerCompat.from(this).cancel(AlertNotifier.ID_ALERT) }
        CameraAlertBus.last.value = null
        CameraAlertBus.run.value = AlertRun(message = if (wasRunning) reason else CameraAlertBus.run.value.message)
        runCatching { stopForeground(STOP_FOREGROUND_REMOVE) }
        stopSelf()
    }

    /** Swipe-away never stops camera alerts — the foreground service keeps running. */
    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        // Still-running at destroy = Android killed us; reflect the truth.
        if (running) stopAll("Stopped by Android")
        super.onDestroy()
    }

    companion object {
        private const val ACTION_START = "com.dalrono.signal.alerts.START"
        private const val ACTION_STOP = "com.dalrono.signal.alerts.STOP"
        fun start(ctx: Context) =
            ContextCompat.startForegroundService(ctx, Intent(ctx, CameraAlertService::class.java).setAction(ACTION_START))
        fun stop(ctx: Context) {
            // Only a running service is sent STOP.
            if (CameraAlertBus.run.value.running) {
                // The service is already in the foreground, so a plain startService delivers STOP.
                ctx.startService(Intent(ctx, CameraAlertService::class.java).setAction(ACTION_STOP))
            }
        }
    }
}
