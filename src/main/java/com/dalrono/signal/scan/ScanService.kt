/*
 * Runs a foreground service that collects Wi-Fi scan results, BLE advertisements and location
 * fixes, and passes each to the shared engine held by SignalApp. A plain start enters the
 * foreground, marks engine.health as running, and registers the Wi-Fi results receiver. It then
 * seeds from cached results, starts BLE and location according to settings, and launches a
 * once-per-second Wi-Fi scheduler and a 5-second notification refresh on a main-thread scope. Mode
 * and BLE change intents only re-run syncBle and syncLocation while health says the service is
 * running. The stop action and onDestroy both go through stopEverything, which undoes each
 * registration guarded by its flag. engine.health is the shared state: it is read for scheduling
 * decisions and written for display.
 */
package com.dalrono.signal.scan

import android.Manifest
import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.LocationListener
import android.location.LocationManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.IBinder
import android.os.SystemClock

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

import com.dalrono.signal.R
import com.dalrono.signal.SignalApp
import com.dalrono.signal.intel.Fix
import com.dalrono.signal.intel.RemoteId

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.update

class ScanService : Service() {

    companion object {
        const val NOTIF_ID = 1
        const val ACTION_STOP = "com.dalrono.signal.STOP"
        const val ACTION_MODE_CHANGED = "com.dalrono.signal.MODE_CHANGED"
        const val ACTION_BLE_CHANGED = "com.dalrono.signal.BLE_CHANGED"
        /**
         * FG_INTERVAL and BG_INTERVAL are the minimum gaps after lastWifiRequestAt before wifiLoop
         * fires another Wi-Fi request: 30 s while the app is in the foreground, 30 min otherwise.
         */
        const val FG_INTERVAL = 30_000L
        const val BG_INTERVAL = 30 * 60_000L
        const val LOC_INTERVAL_MS = 30_000L

        /**
         * startForegroundService obliges the service to call startForeground soon, which is why
         * goForeground does so even on the path where it then stops.
         */
        fun start(ctx: Context) =
            ContextCompat.startForegroundService(ctx, Intent(ctx, ScanService::class.java))

        /**
         * The stop goes through startService with ACTION_STOP rather than stopService, so
         * onStartCommand can tear down receivers, listeners and scanning before stopSelf.
         */
        fun stop(ctx: Context) =
            ctx.startService(Intent(ctx, ScanService::class.java).setAction(ACTION_STOP))
    }

    private val engine get() = SignalApp.instance.engine
    /**
     * wifiLoop and the notification loop run on the main thread, alongside the receiver and
     * callbacks. stopEverything cancels only the children; onDestroy cancels the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private lateinit var wifi: WifiManager
    /**
     * These flags record which registrations are live, so that syncBle, syncLocation and
     * stopEverything only undo what was actually done. bleMode holds the scan mode of the running
     * scan and is -1 before the first start.
     */
    private var bleRunning = false
    private var bleMode = -1
    private var locOn = false
    private var receiverOn = false

    // ---- Wi-Fi via broadcast ----
    private val wifiReceiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) {
            // A false extra means the last request did not yield a new scan, so the results read
            // are older cached ones; the flag is passed through so the engine can tell them apart.
            val fresh = i.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, false)
            readWifiResults(fresh)
        }
    }

    /**
     * A location without accuracy gets 999 m, so the fix still reaches the engine with a large
     * uncertainty; ts is the time the fix was delivered, not the location's own time.
     */
    private val locListener = LocationListener { l ->
        engine.onFix(
            Fix(
                lat = l.latitude, lon = l.longitude,
                accuracyM = if (l.hasAccuracy()) l.accuracy else 999f,
                ts = System.currentTimeMillis(),
            )
        )
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // wifi is initialised here, before any onStartCommand, so the receiver, the scheduler and
        // the seed read can use it.
        wifi = applicationContext.getSystemService(WifiManager::class.java)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_STOP -> { stopEverything(); stopSelf(); return START_NOT_STICKY }
            ACTION_MODE_CHANGED, ACTION_BLE_CHANGED -> {
                // These actions are meant for a running service. If none is running, the start
                // they caused ends through stopSelf(startId), which only stops when no newer start
                // is pending.
                if (engine.health.value.serviceRunning) { syncBle(); syncLocation(); return START_STICKY }
                stopSelf(startId)
                return START_NOT_STICKY
            }
        }

        // A repeated plain start returns early, so the receiver is not registered twice and the
        // loops are not launched again.
        if (engine.health.value.serviceRunning) return START_STICKY

        // If the foreground start fails, the service stops before health is marked running.
        if (!goForeground()) { stopSelf(); return START_NOT_STICKY }

        // elapsedRealtime is in milliseconds since boot; multiplying by 1000 gives the same
        // microsecond base as Wi-Fi ScanResult.timestamp, so 5,000 ms becomes 5,000,000 µs.
        engine.resetFreshness(bootMicrosNow = SystemClock.elapsedRealtime() * 1000L)
        engine.health.update {
            it.copy(
                serviceRunning = true,
                serviceStartedAt = System.currentTimeMillis(),
            )
        }

        // Results come back by broadcast.
        ContextCompat.registerReceiver(
            this, wifiReceiver,
            IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION),
            ContextCompat.RECEIVER_EXPORTED
        )
        receiverOn = true

        // Seed from whatever Android already cached. No scan request yet.
        readWifiResults(fresh = false)

        syncBle()
        syncLocation()

        scope.launch { wifiLoop() }
        scope.launch {
            while (isActive) {
                delay(5_000)
                updateNotification()
            }
        }
        return START_STICKY
    }

    private fun has(p: String) =
        ContextCompat.checkSelfPermission(this, p) == PackageManager.PERMISSION_GRANTED

    /**
     * On API 31 and up, BLE scanning needs BLUETOOTH_SCAN; earlier versions gate it on fine
     * location.
     */
    private fun bleAllowed(): Boolean =
        if (Build.VERSION.SDK_INT >= 31) has(Manifest.permission.BLUETOOTH_SCAN)
        else has(Manifest.permission.ACCESS_FINE_LOCATION)

    /**
     * Builds a bitmask of foreground service types from the granted permissions. For example, fine
     * location plus BLUETOOTH_SCAN on API 33 gives LOCATION or CONNECTED_DEVICE.
     */
    private fun goForeground(): Boolean {
        var type = 0
        if (has(Manifest.permission.ACCESS_FINE_LOCATION))
            type = type or ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
        if (Build.VERSION.SDK_INT >= 31 && has(Manifest.permission.BLUETOOTH_SCAN))
            type = type or ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
        // Starting in the foreground needs at least one type. Without fine location, and without
        // BLUETOOTH_SCAN on API 31+, the service enters the foreground briefly (no type), as a
        // foreground start requires, and stops itself instead.
        if (type == 0) {
            // Any failure here is ignored, because this path returns false either way.
            runCatching { ServiceCompat.startForeground(this, NOTIF_ID, buildNotification(), 0) }
            return false
        }
        return try {
            ServiceCompat.startForeground(this, NOTIF_ID, buildNotification(), type)
            true
        } catch (e: Exception) {
            // The failure goes into bleState, which is the only status field shown for it.
            engine.health.update { it.copy(bleState = "FGS start failed: ${e.javaClass.simpleName}") }
            false
        }
    }

    /**
     * Counts Wi-Fi devices seen within 5 minutes and BLE devices seen within 60 seconds. The
     * next-scan time is whole seconds clamped at zero, so 12,400 ms ahead shows "12s" and a time
     * already past shows "now".
     */
    private fun buildNotification(): Notification {
        val h = engine.health.value
        val now = System.currentTimeMillis()
        val wifiCount = engine.devices.value.count { it.isWifi && now - it.d.lastSeen < 300_000L }
        val bleCount = engine.devices.value.count { !it.isWifi && now - it.d.lastSeen < 60_000L }
        val nextIn = ((h.nextWifiScanAt - now) / 1000).coerceAtLeast(0)

        // Request codes 0 and 1 keep the open and stop PendingIntents distinct.
        val open = PendingIntent.getActivity(
            this, 0, packageManager.getLaunchIntentForPackage(packageName),
            PendingIntent.FLAG_IMMUTABLE
        )
        val stop = PendingIntent.getService(
            this, 1, Intent(this, ScanService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE
        )
        val next = if (nextIn == 0L) "now" else "${nextIn}s"
        return NotificationCompat.Builder(this, "scan")
            .setSmallIcon(R.drawable.ic_stat_signal)
            .setContentTitle("EzRadar observing")
            .setContentText("Wi-Fi $wifiCount · BLE $bleCount · next Wi-Fi scan $next")
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(open)
            .addAction(0, "Stop", stop)
            .build()
    }

    /**
     * Notifying with the same NOTIF_ID replaces the foreground notification; failures are
     * swallowed so the 5-second loop keeps running.
     */
    private fun updateNotification() {
        try {
            getSystemService(NotificationManager::class.java).notify(NOTIF_ID, buildNotification())
        } catch (_: Exception) {}
    }

    // =================================================================
    // Wi-Fi scheduler. Rolling 2-minute window, at most 4 foreground
    // requests inside it.
    // =================================================================
    private suspend fun wifiLoop() {
        // Each tick recomputes the schedule from health. For example, in the foreground with
        // lastWifiRequestAt at 100,000 and recent requests at 10,000, 40,000, 70,000 and 100,000,
        // the base is 130,000 and the window target is 10,000 + 120,000 = 130,000, so the request
        // fires at 130,000.
        while (currentCoroutineContext().isActive) {
            val now = System.currentTimeMillis()
            val h = engine.health.value
            val windowMs = 120_000L

            // Timestamps older than the window are dropped here and written back below, which
            // keeps wifiRequests bounded.
            val recent = h.wifiRequests.filter { now - it < windowMs }
            val interval = if (h.appForeground) FG_INTERVAL
                           else BG_INTERVAL

            // A zero last-request time means none has been made yet, so the first tick fires at
            // once.
            val base = if (h.lastWifiRequestAt == 0L) now else h.lastWifiRequestAt + interval

            // With 4 recent requests in the foreground, wait until the oldest leaves the window.
            val target = if (h.appForeground && recent.size >= 4)
                recent.min() + windowMs else now
            val fire = maxOf(base, target)

            engine.health.update { it.copy(wifiRequests = recent, nextWifiScanAt = fire) }

            // Because of the 1-second delay, a request can fire up to about a second after its
            // scheduled time.
            if (now >= fire) requestWifiScan()
            delay(1000)
        }
    }

    // SCAN_RESULTS could come much later, so stamp the slot now.
    // A rejected request won't broadcast back; read the cached results instead.
    private fun requestWifiScan() {
        val now = System.currentTimeMillis()
        // startScan returns false when the request is throttled or refused; a SecurityException is
        // treated the same way.
        val started = try { wifi.startScan() } catch (_: SecurityException) { false }
        engine.health.update {
            it.copy(
                wifiRequests = it.wifiRequests + now,
                lastWifiRequestAt = now,
                lastWifiRequestOk = started,
                wifiThrottledCount = it.wifiThrottledCount + if (started) 0 else 1,
            )
        }
        if (!started) readWifiResults(fresh = false)
    }

    @SuppressLint("MissingPermission")
    private fun readWifiResults(fresh: Boolean) {
        // Without fine location, or when the list is null or access throws, nothing reaches the
        // engine.
        if (!has(Manifest.permission.ACCESS_FINE_LOCATION)) return
        val list = try { wifi.scanResults ?: return } catch (_: SecurityException) { return }
        // SSIDs lose their surrounding quotes, and entries with an empty BSSID are dropped after
        // mapping.
        val mapped = list.map { r ->
            WifiObs(
                bssid = r.BSSID.orEmpty(),
                ssid = r.SSID.orEmpty().removeSurrounding("\""),
                rssi = r.level, freq = r.frequency,
                caps = r.capabilities.orEmpty(),
                tsMicros = r.timestamp,
                rid = wifiRemoteId(r),
            )
        }.filter { it.bssid.isNotEmpty() }
        engine.onWifiResults(mapped, fresh)
    }

    // Remote ID arrives as a Wi-Fi vendor IE. API 30 and up only.
    // Fail-safe: anything off, return "" and never crash.
    private fun wifiRemoteId(r: android.net.wifi.ScanResult): String {
        // informationElements exists only from API 30, hence the early empty result.
        if (Build.VERSION.SDK_INT < 30) return ""
        return try {
            r.informationElements
                .asSequence()
                .filter { it.id == 221 }
                .mapNotNull { ie ->
                    val b = ie.getBytes().duplicate()
                    val payload = ByteArray(b.remaining())
                    b.get(payload)
                    RemoteId.fromWifiVendorIe(payload)
                }
                .firstOrNull()?.encode().orEmpty()
        } catch (_: Exception) { "" }
    }

    // =================================================================
    // BLE
    // =================================================================
    @SuppressLint("MissingPermission")
    private fun syncBle() {
        // Scanning is wanted only when the setting is on and the permission is held. Foreground
        // use picks low latency; background picks low power.
        val want = engine.settings.bleEnabled && bleAllowed()
        val mode = if (engine.health.value.appForeground)
            ScanSettings.SCAN_MODE_LOW_LATENCY else ScanSettings.SCAN_MODE_LOW_POWER

        // A disabled adapter becomes null here, so scanner is null both when Bluetooth is off and
        // when it is unavailable.
        val adapter = getSystemService(BluetoothManager::class.java)
            ?.adapter?.takeIf { it.isEnabled }
        val scanner = adapter?.bluetoothLeScanner

        // Mode flip needs a restart.
        if (bleRunning && (!want || mode != bleMode)) {
            try { scanner?.stopScan(bleCallback) } catch (_: Exception) {}
            bleRunning = false
        }

        // The status names the first reason found: the setting is checked before the permission.
        if (!want) {
            engine.health.update {
                it.copy(
                    bleState = if (!engine.settings.bleEnabled) "disabled in app"
                                    else "no permission",
                )
            }
            return
        }
        if (scanner == null) {
            engine.health.update { it.copy(bleState = "Bluetooth off / unavailable") }
            return
        }

        if (!bleRunning) {
            // Extended advertising scan where supported. Falls back if it throws.
            val codedOk = adapter?.let {
                try {
                    it.isLeExtendedAdvertisingSupported
                } catch (_: Exception) { false }
            } ?: false

            // Turning off legacy mode and allowing all supported PHYs lets the scan report
            // extended advertisements as well.
            fun build(coded: Boolean): ScanSettings {
                val b = ScanSettings.Builder()
                    .setScanMode(mode)
                    .setReportDelay(0L)  // report immediately
                if (coded) {
                    b.setLegacy(false)
                    b.setPhy(ScanSettings.PHY_LE_ALL_SUPPORTED)
                }
                return b.build()
            }

            try {
                try {
                    // A null filter list reports every advertisement. If the extended settings are
                    // rejected with IllegalArgumentException, the scan is retried with legacy
                    // settings.
                    scanner.startScan(null, build(codedOk), bleCallback)
                } catch (_: IllegalArgumentException) {
                    scanner.startScan(null, build(false), bleCallback)
                }
                bleRunning = true
                bleMode = mode
                engine.health.update {
                    it.copy(
                        bleState = if (mode == ScanSettings.SCAN_MODE_LOW_LATENCY)
                            "scanning (low latency)" else "scanning (low power)",
                        bleError = 0,
                    )
                }
            } catch (e: Exception) {
                engine.health.update { it.copy(bleState = "start failed: ${e.javaClass.simpleName}") }
            }
        }
    }

    private val bleCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) = handleBle(result)
        // Batches are handled too, even though the zero report delay asks for immediate delivery.
        override fun onBatchScanResults(results: MutableList<ScanResult>) {
            for (r in results) handleBle(r)
        }
        override fun onScanFailed(errorCode: Int) {
            // Clearing bleRunning lets the next syncBle attempt a fresh start.
            bleRunning = false
            engine.health.update {
                it.copy(
                    bleState = "failed", bleError = errorCode,
                )
            }
        }
    }

    private fun handleBle(r: ScanResult) {
        val sr = r.scanRecord
        // The manufacturer SparseArray is copied into a HashMap, so manufacturerId below is
        // whichever key that map yields first, or -1 when there is none.
        val mfg = HashMap<Int, ByteArray>().apply {
            val arr = sr?.manufacturerSpecificData
            if (arr != null) for (i in 0 until arr.size()) put(arr.keyAt(i), arr.valueAt(i))
        }
        val serviceUuids = sr?.serviceUuids.orEmpty()
        val serviceData = sr?.serviceData ?: emptyMap()
        // The service UUIDs and the service-data keys are merged and deduplicated for display,
        // while the tracker check receives the two sources separately.
        val uuids = (serviceUuids + serviceData.keys).distinct()
        val name = sr?.deviceName.orEmpty()

        // Remote ID carried as service data on UUID 0xFFFA.
        val rid = serviceData.entries
            .firstOrNull { (u, _) -> BleDecode.uuid16Of(u) == RemoteId.BLE_UUID16 }
            ?.let { RemoteId.fromBleServiceData(it.value)?.encode() }
            .orEmpty()

        engine.onBle(
            BleObs(
                address = r.device.address,
                name = name,
                rssi = r.rssi,
                manufacturerId = mfg.keys.firstOrNull() ?: -1,
                serviceUuids = uuids.joinToString(" ") { BleDecode.shortUuid(it) },
                tracker = BleDecode.tracker(mfg, serviceUuids, serviceData),
                rid = rid,
            )
        )
    }

    // =================================================================
    // Location
    // =================================================================
    @SuppressLint("MissingPermission")
    private fun syncLocation() {
        val lm = getSystemService(LocationManager::class.java) ?: return
        // Location updates need both the follow setting and fine location.
        val want = engine.settings.followEnabled &&
            has(Manifest.permission.ACCESS_FINE_LOCATION)  // never COARSE

        if (locOn && !want) {
            try { lm.removeUpdates(locListener) } catch (_: Exception) {}
            locOn = false
        }
        if (!locOn && want) {
            // GPS and network providers share one listener; locOn becomes true if either
            // registration succeeds, and updates arrive on the main looper every 30 s with no
            // minimum distance.
            for (p in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
                try {
                    if (lm.isProviderEnabled(p)) {
                        lm.requestLocationUpdates(p, LOC_INTERVAL_MS, 0f, locListener, mainLooper)
                        locOn = true
                    }
                } catch (_: Exception) {}
            }
        }
    }

    // =================================================================
    // Teardown
    // =================================================================
    @SuppressLint("MissingPermission")
    private fun stopEverything() {
        // Cancelling only the children stops both loops but leaves the scope usable if the service
        // is started again before it is destroyed.
        scope.coroutineContext.cancelChildren()

        if (receiverOn) {
            try { unregisterReceiver(wifiReceiver) } catch (_: Exception) {}
            receiverOn = false
        }
        if (locOn) {
            try { getSystemService(LocationManager::class.java)?.removeUpdates(locListener) }
            catch (_: Exception) {}
            locOn = false
        }
        if (bleRunning) {
            try {
                getSystemService(BluetoothManager::class.java)
                    ?.adapter?.bluetoothLeScanner?.stopScan(bleCallback)
            } catch (_: Exception) {}
            bleRunning = false
        }
        // Clearing serviceRunning is what lets a later plain start run the full setup again.
        engine.health.update {
            it.copy(serviceRunning = false, nextWifiScanAt = 0L,
                bleState = "off")
        }
        // Leaves the foreground and removes the ongoing notification.
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
    }

    override fun onDestroy() {
        // The guard skips a second teardown when ACTION_STOP has already run stopEverything; the
        // scope is then cancelled for good.
        if (engine.health.value.serviceRunning) stopEverything()
        scope.cancel()
        super.onDestroy()
    }
}
