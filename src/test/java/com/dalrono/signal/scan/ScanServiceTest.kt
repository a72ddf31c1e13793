/*
 * Runs ScanService on the real SignalApp engine, with Robolectric shadows for the Bluetooth
 * adapter, Wi-Fi manager and location manager. A start without permissions must still post a
 * foreground notification and then stop itself. After location and BLE scan permission are
 * granted, the intent sent by ScanService.start is replayed into a built service. A Wi-Fi result
 * delivered by broadcast and a BLE advert fed to the registered callback must then be stored with
 * vendor and decoded fields. The stop action must unregister the scan callback and the location
 * listener.
 */
package com.dalrono.signal.scan

import android.Manifest
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanRecord
import android.content.Intent
import android.location.LocationManager
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Looper
import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import com.dalrono.signal.SignalApp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** ScanService as the app starts it, with the radios and location played by Robolectric's shadows. */
@RunWith(RobolectricTestRunner::class)
class ScanServiceTest {
    @Test fun serviceLogsWifiAndBleToRoomWithVendorsAndStops() = runBlocking {
        val app = ApplicationProvider.getApplicationContext<SignalApp>()
        val adapter = app.getSystemService(BluetoothManager::class.java).adapter
        // The adapter is switched on so that the service can get a BLE scanner and register its
        // callback.
        shadowOf(adapter).setEnabled(true)
        val wifi = app.getSystemService(WifiManager::class.java)
        val lm = app.getSystemService(LocationManager::class.java)
        // With GPS enabled, one location listener is expected once the service runs.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val engine = app.engine

        // Without location and BLE permission a foreground start still enters the foreground once, then stops.
        val refused = Robolectric.buildService(ScanService::class.java).create().startCommand(0, 1).get()
        // A refused start still posts its foreground notification before stopping itself, and the
        // engine is not marked as running.
        assertTrue(shadowOf(refused).isStoppedBySelf && shadowOf(refused).lastForegroundNotification != null)
        assertFalse(engine.health.value.serviceRunning)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN)
        ScanService.start(app)
        // The intent that ScanService.start sent is taken from the shadow and replayed, so the
        // real start path runs.
        val started = shadowOf(app).nextStartedService
        val svc = Robolectric.buildService(ScanService::class.java, started).create().startCommand(0, 1)
        // Idling the main looper runs work the start posted before the running flag is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(engine.health.value.serviceRunning)

        // Wi-Fi: a fresh result arrives with the SCAN_RESULTS broadcast.
        shadowOf(wifi).setScanResults(listOf(ScanResult().apply {
            // The SSID carries quotes as the platform reports it, and the stored name must be
            // without them. 2437 MHz is expected as channel 6.
            BSSID = "00:30:44:12:34:56"; SSID = "\"IBR900-f76\""; level = -58; frequency = 2437
            // ScanResult.timestamp is in microseconds since boot. elapsedRealtime in ms times
            // 1000, plus 5 000 000, puts it 5 s past the current clock.
            capabilities = "[WPA2-PSK-CCMP][ESS]"; timestamp = SystemClock.elapsedRealtime() * 1000 + 5_000_000
        }))
        // EXTRA_RESULTS_UPDATED true is expected back in health as lastWifiUpdated.
        app.sendBroadcast(Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION).putExtra(WifiManager.EXTRA_RESULTS_UPDATED, true))
        shadowOf(Looper.getMainLooper()).idle()

        // BLE: an AirTag-style advert through the callback the service registered.
        val cb: ScanCallback = shadowOf(adapter.bluetoothLeScanner).scanCallbacks.single()
        val adv = byteArrayOf(0x02, 0x01, 0x06, 0x05, 0xFF.toByte(), 0x4C, 0x00, 0x12, 0x19)
        cb.onScanResult(1, android.bluetooth.le.ScanResult(adapter.getRemoteDevice("60:8B:0E:11:22:33"),
            ScanRecord.parseFromBytes(adv), -64, SystemClock.elapsedRealtimeNanos()))
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size)

        // Flushing writes the buffered observations so the device and sample rows can be read.
        engine.flushForTest()
        val rows = engine.db.devices().all().associateBy { it.key }
        val ap = rows.getValue("W:003044123456")
        assertEquals(listOf("IBR900-f76", "CradlePoint, Inc", "F", "WPA2"), listOf(ap.name, ap.vendor, ap.category, ap.security))
        assertEquals(6, ap.channel)
        val tag = rows.getValue("B:608B0E112233")
        assertEquals(listOf("Apple, Inc.", "C", "Apple"), listOf(tag.vendor, tag.category, tag.manufacturerName))
        assertTrue(tag.tracker, tag.tracker.endsWith("separated from owner"))
        // Both observations must also have written samples.
        assertTrue(engine.db.samples().since(0).map { it.key }.containsAll(listOf("W:003044123456", "B:608B0E112233")))
        val h = engine.health.value
        assertEquals(1, h.lastWifiResultCount)
        assertEquals(true, h.lastWifiUpdated)
        assertEquals("scanning (low power)", h.bleState)
        // One onScanResult call has been made so far.
        assertEquals(1L, h.bleCallbacks)

        // The notification's Stop action tears everything down.
        svc.withIntent(Intent(app, ScanService::class.java).setAction(ScanService.ACTION_STOP)).startCommand(0, 2)
        assertFalse(engine.health.value.serviceRunning)
        assertTrue(shadowOf(adapter.bluetoothLeScanner).scanCallbacks.isEmpty())
        assertTrue(shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty())
    }
}
