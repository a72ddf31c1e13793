/*
 * Connects over Bluetooth LE to a detector and turns its notification stream into alert tables for
 * the listeners. start() checks the adapter, permissions and power, then scans for devices
 * advertising the service UUID. scanCb connects GATT to the first match. gattCb discovers
 * services, turns on notifications and passes each notified byte array to handle(). handle()
 * splits and parses the array with Esp and feeds alert packets to an EspAlertTable, which can
 * produce a finished table to publish. The scanning and stopped flags are shared by start,
 * stopScan, the callbacks and stop, and they suppress the timeout, late scan results and the
 * disconnect report once stop() has run.
 */
package com.dalrono.signal.detector

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import java.util.UUID

/**
 * Bluetooth LE link to a Valentine One Gen2 / V1connection LE: scans for its GATT service,
 * subscribes to notifications and parses the ESP packets. The only thing it ever writes is an
 * alert-data request, sent when alert packets have stopped arriving.
 *
 * Callbacks arrive on Bluetooth threads, so results are posted onto the main thread (via [Handler])
 * before they reach the listeners.
 */
class V1Link(
    private val ctx: Context,
    private val onState: (LinkState) -> Unit,
    private val onTable: (List<DetectorAlert>) -> Unit,
    private val onData: () -> Unit,
) {
    /**
     * stop() clears this handler's queue, so a pending scan timeout and any listener calls not yet
     * delivered are dropped along with it.
     */
    private val main = Handler(Looper.getMainLooper())
    private var gatt: BluetoothGatt? = null
    private var scanning = false
    private var stopped = false
    /**
     * Alert packets accumulate here across notifications; add yields a non-null list only when it
     * has a table to publish.
     */
    private val table = EspAlertTable()
    /**
     * Both timestamps are wall-clock ms and start at 0, so the first display packet always
     * qualifies for a request, because now minus 0 is far above 5 s.
     */
    private var lastReqAt = 0L
    private var lastAlertPacketAt = 0L
    /**
     * Replaced by the scanned device's name and reported in the Connecting and Connected states.
     */
    private var name: String = "detector"

    /** Runtime Bluetooth permissions are only required from API 31 on. */
    private fun hasPerms(): Boolean = Build.VERSION.SDK_INT < 31 ||
        (
            ctx.checkSelfPermission(android.Manifest.permission.BLUETOOTH_SCAN) ==
                android.content.pm.PackageManager.PERMISSION_GRANTED &&
                ctx.checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) ==
                android.content.pm.PackageManager.PERMISSION_GRANTED
            )

    fun start() {
        // Resetting the flag lets a link be started again after stop(). Each failed check below
        // reports once and returns without scanning.
        stopped = false
        val adapter = ctx.getSystemService(BluetoothManager::class.java)?.adapter
        if (adapter == null) {
            onState(LinkState.Failed("this phone has no Bluetooth"))
            return
        }
        if (!hasPerms()) {
            onState(LinkState.Failed("Bluetooth permission (Nearby devices) not granted"))
            return
        }
        if (!adapter.isEnabled) {
            onState(LinkState.Failed("Bluetooth is off"))
            return
        }
        val scanner = adapter.bluetoothLeScanner
        if (scanner == null) {
            onState(LinkState.Failed("Bluetooth LE scanner unavailable"))
            return
        }

        onState(LinkState.Searching(DetectorKind.V1_GEN2))
        scanning = true
        val filter = ScanFilter.Builder().setServiceUuid(ParcelUuid(UUID.fromString("92a0aff4-9e05-11e2-aa59-f23c91aec05e"))).build()
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        // Only devices advertising this service UUID reach scanCb.
        scanner.startScan(listOf(filter), settings, scanCb)

        // Timeout so a phone only ever searches ~30 s if a detector isn't nearby yet.
        main.postDelayed(
            {
                // Does nothing if a scan result already stopped the scan or stop() ran in the
                // meantime.
                if (scanning && !stopped) {
                    stopScan()
                    onState(LinkState.Failed("no Valentine One Gen2 / V1connection LE found nearby (30 s)"))
                }
            },
            30_000,
        )
    }

    private fun stopScan() {
        // A repeated call, such as stop() after a scan result, returns here without touching the
        // scanner.
        if (!scanning) return
        scanning = false
        // Any exception from fetching the scanner or stopping it is swallowed, so stopping never
        // throws.
        runCatching {
            ctx
                .getSystemService(BluetoothManager::class.java)
                ?.adapter
                ?.bluetoothLeScanner
                ?.stopScan(scanCb)
        }
    }

    private val scanCb =
        object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                // Results that arrive before the scan has really stopped are ignored, so only the
                // first match is connected.
                if (!scanning || stopped) return
                stopScan()
                // Reading the name may throw or return null, and either case falls back to a fixed
                // label.
                name = runCatching { result.device.name }.getOrNull() ?: "Valentine detector"
                main.post { onState(LinkState.Connecting(name)) }
                // autoConnect is false, so this is a direct attempt. The handle is kept so stop()
                // can disconnect it.
                gatt = result.device.connectGatt(ctx, false, gattCb, BluetoothDevice.TRANSPORT_LE)
            }

            override fun onScanFailed(errorCode: Int) {
                scanning = false
                main.post { onState(LinkState.Failed("Bluetooth scan failed ($errorCode)")) }
            }
        }

    private val gattCb =
        object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
                when (newState) {
                    // Discovery begins only once the link is up, and its result arrives in
                    // onServicesDiscovered.
                    BluetoothProfile.STATE_CONNECTED -> g.discoverServices()
                    BluetoothProfile.STATE_DISCONNECTED -> {
                        // The handle is closed on every disconnect, including one caused by
                        // stop(), whose failure report the stopped flag suppresses.
                        runCatching { g.close() }
                        gatt = null
                        if (!stopped) main.post { onState(LinkState.Failed("detector disconnected (status $status)")) }
                    }
                }
            }

            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
                val svc = g.getService(UUID.fromString("92a0aff4-9e05-11e2-aa59-f23c91aec05e"))
                val ch = svc?.getCharacteristic(UUID.fromString("92a0b2ce-9e05-11e2-aa59-f23c91aec05e"))
                // A device without the notifying characteristic is disconnected, and the
                // disconnected branch above then runs as well.
                if (ch == null) {
                    main.post {
                        onState(LinkState.Failed("connected device doesn't offer the V1connection LE service"))
                    }
                    g.disconnect()
                    return
                }
                // Enable notifications (the packet stream comes as notifications, not reads).
                g.setCharacteristicNotification(ch, true)
                // The descriptor write is what asks the device to send notifications. If the
                // descriptor is missing, only the local notification flag is set.
                ch
                    .getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"))
                    ?.let { d ->
                        if (Build.VERSION.SDK_INT >= 33) {
                            g.writeDescriptor(d, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                        } else {
                            @Suppress("DEPRECATION")
                            run {
                                d.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                                g.writeDescriptor(d)
                            }
                        }
                    }
                // Connected is reported as soon as the descriptor write is issued, without waiting
                // for it to complete.
                main.post { onState(LinkState.Connected(name, DetectorKind.V1_GEN2)) }
            }

            // onCharacteristicChanged exists in two forms (deprecated byte[] getter pre-API33, new
            // value-param form after) — handle both, exactly one fires per notification on a given
            // OS version.
            @Deprecated("API < 33")
            override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) {
                // A notification with a null value is dropped.
                handle(g, c.value ?: return)
            }

            override fun onCharacteristicChanged(
                g: BluetoothGatt,
                c: BluetoothGattCharacteristic,
                value: ByteArray,
            ) {
                handle(g, value)
            }
        }

    @Suppress("DEPRECATION")
    private fun handle(g: BluetoothGatt, raw: ByteArray) {
        // All packets split from one notification share this timestamp.
        val now = System.currentTimeMillis()
        for (seg in Esp.split(raw)) {
            // Segments that fail to parse are skipped.
            val p = Esp.parse(seg) ?: continue
            when (p.id) {
                Esp.PI_INF_DISPLAY -> {
                    main.post { onData() }
                    // Only request alert data when alert packets have stopped arriving.
                    if (now - lastAlertPacketAt > 5_000 && now - lastReqAt > 5_000) {
                        lastReqAt = now
                        write(g, Esp.reqStartAlertData())
                    }
                }
                // Alert data packet.
                Esp.PI_RESP_ALERT -> {
                    // This is recorded before decoding, so even an alert packet that cannot be
                    // decoded holds off requests.
                    lastAlertPacketAt = now
                    // continue moves on to the next segment.
                    val a = Esp.alert(p) ?: continue
                    table.add(a)?.let { entries ->
                        val mapped = entries.toDetectorTable()
                        // Mapping runs on the Bluetooth thread, and only the listener calls are
                        // moved to the main thread.
                        main.post {
                            onData()
                            onTable(mapped)
                        }
                    }
                }
            }
        }
    }

    @Suppress("DEPRECATION")
    private fun write(g: BluetoothGatt, data: ByteArray) {
        // Requests go to a different characteristic from the one that notifies. If either lookup
        // fails, the request is dropped without a report.
        val ch = g.getService(UUID.fromString("92a0aff4-9e05-11e2-aa59-f23c91aec05e"))
            ?.getCharacteristic(UUID.fromString("92a0b6d4-9e05-11e2-aa59-f23c91aec05e")) ?: return
        if (Build.VERSION.SDK_INT >= 33) {
            // WRITE_TYPE_DEFAULT requests a write with a response from the device.
            g.writeCharacteristic(ch, data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
        } else {
            ch.value = data
            g.writeCharacteristic(ch)
        }
    }

    fun stop() {
        // The flag is set first so that the disconnect callback triggered below reports nothing.
        stopped = true
        stopScan()
        // This removes the scan timeout and every listener call still queued.
        main.removeCallbacksAndMessages(null)
        // The handle is closed here as well as in the disconnect callback.
        gatt?.let { runCatching { it.disconnect(); it.close() } }
        gatt = null
    }
}
