/*
 * Stand-in for the radar detector, a device: a Valentine One Gen2 / V1connection LE peripheral played through
 * Robolectric's Bluetooth shadows. It advertises the detector's GATT service to running scans, answers the GATT
 * connection with that service (a notify characteristic with its CCCD, and a write characteristic), and notifies
 * ESP frames once the app has subscribed: display data as a heartbeat, and the alert table a test chooses once the
 * app has asked for alert data. It is not the detector's firmware; it speaks only the frames the app reads.
 */
package com.dalrono.signal.stubs

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import org.robolectric.Shadows.shadowOf
import java.util.UUID

class FakeV1Detector(ctx: Context, val name: String = "V1G2 test", private val address: String = "00:11:22:33:44:55") {
    /** One row of the detector's alert table: flags are the band/direction bits, ext the priority/junk/photo byte. */
    data class Alert(val freqMHz: Int, val flags: Int, val front: Int = 0, val rear: Int = 0, val ext: Int = 0)

    private val adapter = ctx.getSystemService(BluetoothManager::class.java).adapter
    val device: BluetoothDevice = adapter.getRemoteDevice(address)
    private val out = BluetoothGattCharacteristic(OUT, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0).apply {
        addDescriptor(BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE))
    }
    private val service = BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
        addCharacteristic(out)
        addCharacteristic(BluetoothGattCharacteristic(IN, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE))
    }
    var gatt: BluetoothGatt? = null
        private set

    init {
        shadowOf(device).setName(name)
        // A connectGatt to this device gets the detector's service; the link comes up a moment later, as over the air.
        shadowOf(device).setGattConnectionInterceptor { g ->
            gatt = g
            shadowOf(g).addDiscoverableService(service)
            shadowOf(g).allowCharacteristicNotification(out)
            Handler(Looper.getMainLooper()).post { shadowOf(g).notifyConnection(address) }
        }
    }

    /** One advertisement (flags, the service UUID, the name) heard by every running scan whose filters match; returns how many. */
    fun advertise(): Int {
        val uuid = ByteArray(16).also { b ->
            for (i in 0 until 8) {
                b[i] = (SERVICE.leastSignificantBits ushr (8 * i)).toByte(); b[8 + i] = (SERVICE.mostSignificantBits ushr (8 * i)).toByte()
            }
        }
        val nameBytes = name.toByteArray()
        val adv = byteArrayOf(2, 0x01, 0x06, 17, 0x07) + uuid + byteArrayOf((nameBytes.size + 1).toByte(), 0x09) + nameBytes
        val result = ScanResult(device, ScanRecord.parseFromBytes(adv), -60, SystemClock.elapsedRealtimeNanos())
        val hits = shadowOf(adapter.bluetoothLeScanner).activeScans
            .filter { p -> p.scanCallback() != null && (p.scanFilters().isEmpty() || p.scanFilters().any { it.matches(result) }) }
        hits.forEach { it.scanCallback()!!.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
        return hits.size
    }

    /** True while the app has notifications on: the CCCD holds ENABLE_NOTIFICATION_VALUE on a live link. */
    val subscribed: Boolean
        get() = gatt?.let { shadowOf(it).isConnected } == true &&
            out.getDescriptor(CCCD).value?.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) == true

    /** True once the app has written reqStartAlertData (a valid ESP frame, packet 0x41) to the detector. */
    val alertDataRequested: Boolean
        get() = gatt?.let { shadowOf(it).latestWrittenBytes }?.let { w ->
            val b = w.map { it.toInt() and 0xFF }
            b.size == 6 + (b.getOrNull(4) ?: -1) && b[0] == SOF && b.last() == EOF && b[3] == 0x41 &&
                b.subList(0, b.size - 2).sum() and 0xFF == b[b.size - 2]
        } == true

    /** Display data (packet 0x31) broadcast by the V1, which the app hears as a heartbeat. */
    fun display(): Boolean = notify(frame(0xF, 0x31, IntArray(8)))

    /** The current alert table, one 0x43 row per alert (none: a single row with count 0); only after the app asked for it. */
    fun alerts(vararg a: Alert): Boolean {
        if (!alertDataRequested) return false
        val rows = if (a.isEmpty()) listOf(frame(6, 0x43, IntArray(7))) else a.mapIndexed { i, r ->
            frame(6, 0x43, intArrayOf(((i + 1) shl 4) or a.size, r.freqMHz shr 8 and 0xFF, r.freqMHz and 0xFF, r.front, r.rear, r.flags, r.ext))
        }
        return notify(*rows.toTypedArray())
    }

    /** Frames back to back in one notification, as the detector packs them. */
    fun notify(vararg frames: ByteArray): Boolean {
        val g = gatt ?: return false
        if (!subscribed) return false
        shadowOf(g).gattCallback.onCharacteristicChanged(g, out, frames.reduce { x, y -> x + y })
        return true
    }

    companion object {
        val SERVICE: UUID = UUID.fromString("92a0aff4-9e05-11e2-aa59-f23c91aec05e")
        val OUT: UUID = UUID.fromString("92a0b2ce-9e05-11e2-aa59-f23c91aec05e")
        val IN: UUID = UUID.fromString("92a0b6d4-9e05-11e2-aa59-f23c91aec05e")
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        const val SOF = 0xAA
        const val EOF = 0xAB

        /** An ESP frame from the V1 (origin 10): SOF, dest, origin, id, length, payload, checksum, EOF. */
        fun frame(dest: Int, id: Int, payload: IntArray): ByteArray {
            val head = intArrayOf(SOF, 0xD0 or dest, 0xE0 or 10, id, payload.size + 1) + payload
            return (head + (head.sum() and 0xFF) + EOF).map { it.toByte() }.toByteArray()
        }
    }
}
