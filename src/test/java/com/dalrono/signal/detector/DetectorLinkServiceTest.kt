/*
 * Runs DetectorLinkService on its own against a fake detector over Robolectric's Bluetooth
 * shadows. Each case sends an intent through the service's static helpers (start, stop or
 * simulate) and hands it on with deliver. The case then moves the main looper's clock with idle,
 * so scans, connections, grace periods and timeouts fire in order. Results are read from the
 * DetectorHub flows and from the posted notifications. DetectorHub is static, so setUp resets its
 * link, notice and log.
 */
package com.dalrono.signal.detector

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import com.dalrono.signal.stubs.FakeV1Detector
import com.dalrono.signal.stubs.FakeV1Detector.Alert
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import java.time.Duration

// The plain Application hosts these runs (the service alone; DetectorAppTest starts it from SignalApp);
// instrumenting the detector package puts its System.currentTimeMillis() on the looper's clock.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, instrumentedPackages = ["com.dalrono.signal.detector"])
class DetectorLinkServiceTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val nm get() = app.getSystemService(NotificationManager::class.java)
    /**
     * Kept between deliveries, so later commands reach the same instance and the stop case can
     * check that it stopped itself.
     */
    private var svc: ServiceController<DetectorLinkService>? = null

    @Before
    fun setUp() {
        SystemClock.setCurrentTimeMillis(1_765_000_000_000)   // a device's wall clock, not Robolectric's near-zero start
        // DetectorHub keeps values across tests; link, notice and log are cleared so each case
        // starts unlinked with an empty log.
        DetectorHub.link.value = LinkState.NoDetector
        DetectorHub.notice.value = RadarNotice()
        DetectorHub.log.value = emptyList()
        // The adapter is on and notifications are allowed in every case; Bluetooth scan and
        // connect permissions are not, and only the cases that call grantBluetooth get them.
        shadowOf(app.getSystemService(BluetoothManager::class.java).adapter).setEnabled(true)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    private fun grantBluetooth() =
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)

    /** Delivers the intent the app just sent to the service, as Android would (one instance across commands). */
    private fun deliver() {
        val i: Intent = shadowOf(app).nextStartedService
        // A second command reuses the instance with startId 2; the first builds, creates and
        // starts it with startId 1.
        svc = svc?.withIntent(i)?.startCommand(0, 2) ?: Robolectric.buildService(DetectorLinkService::class.java, i).create().startCommand(0, 1)
    }

    /**
     * idleFor moves the looper's clock forward by ms and runs everything due by then, so delayed
     * work fires at exact times; 0 runs only what is due now.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun posted(id: Int): Notification? = shadowOf(nm).getNotification(id)

    private fun connected(v1: FakeV1Detector) {
        // Right after the start intent the link is Searching. Only after the looper runs the fake
        // detector's connection callbacks does it become Connected and subscribed.
        DetectorLinkService.startV1(app); deliver()
        assertEquals(LinkState.Searching(DetectorKind.V1_GEN2), DetectorHub.link.value)
        assertEquals(1, v1.advertise())
        idle()
        assertEquals(LinkState.Connected("V1G2 test", DetectorKind.V1_GEN2), DetectorHub.link.value)
        assertTrue(v1.subscribed)
    }

    @Test
    fun scanConnectsAndShowsTheDetectorsAlerts() {
        grantBluetooth()
        val v1 = FakeV1Detector(app)
        connected(v1)
        assertFalse(v1.alertDataRequested)
        assertTrue(v1.display())
        // Alert data is requested only once the fake detector sends its display frame, not on
        // connection.
        assertTrue(v1.alertDataRequested)
        assertTrue(v1.alerts(Alert(34700, 0x22, front = 200, ext = 0x80), Alert(24150, 0x44, front = 60)))
        idle()

        val n = DetectorHub.notice.value
        assertTrue(n.active); assertFalse(n.simulated)
        // The bands keep the order of the rows sent, and the primary alert is the first row.
        assertEquals(listOf(RadarBand.KA, RadarBand.K), n.alerts.map { it.band })
        assertEquals("Ka 34.700 GHz, front", n.primary?.bandText)
        assertEquals(200, n.primary?.strength)
        assertEquals("Radar use in progress", posted(DetectorLinkService.ID_STATUS)?.extras?.getString(Notification.EXTRA_TITLE))
        val alert = posted(DetectorLinkService.ID_ALERT)!!
        assertEquals("Radar alert from your detector", alert.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Ka 34.700 GHz, front · reported by the detector, not the phone", alert.extras.getString(Notification.EXTRA_TEXT))
        assertTrue(DetectorHub.log.value.contains("Linked to V1G2 test · alerts come from the detector"))

        // An empty table clears the banner once the 3 s grace has passed.
        idle(3_000)
        // alerts() with no rows sends an empty table, which arrives after the grace has run out.
        assertTrue(v1.alerts()); idle()
        assertFalse(DetectorHub.notice.value.active)
    }

    @Test
    fun stopDisconnectsAndClearsEverything() {
        grantBluetooth()
        val v1 = FakeV1Detector(app)
        connected(v1)
        v1.display(); v1.alerts(Alert(10525, 0x28)); idle()
        assertTrue(DetectorHub.notice.value.active)

        // After stop and idle, the GATT connection must be closed, both notifications cancelled
        // and the service stopped by itself.
        DetectorLinkService.stop(app); deliver(); idle()
        assertEquals(LinkState.NoDetector, DetectorHub.link.value)
        assertFalse(DetectorHub.notice.value.active)
        assertEquals("Stopped by you", DetectorHub.log.value.last())
        assertTrue(shadowOf(v1.gatt).isClosed)
        assertNull(posted(DetectorLinkService.ID_ALERT))
        assertNull(posted(DetectorLinkService.ID_STATUS))
        assertTrue(shadowOf(svc!!.get()).isStoppedBySelf)
    }

    @Test
    fun testScenarioPlaysThroughTheEngineLabelledTest() {
        // A simulated run needs no Bluetooth permission, so this case never calls grantBluetooth.
        DetectorLinkService.startSim(app, "Laser burst"); deliver(); idle()
        assertEquals(LinkState.Simulated("Laser burst"), DetectorHub.link.value)
        val n = DetectorHub.notice.value
        assertTrue(n.active); assertTrue(n.simulated)
        assertEquals(RadarBand.LASER, n.primary?.band)
        assertEquals("TEST · Radar use in progress (simulated)", n.title)
        val alert = posted(DetectorLinkService.ID_ALERT)!!
        assertEquals("TEST · Radar alert (simulated)", alert.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Laser, front · not real", alert.extras.getString(Notification.EXTRA_TEXT))

        // The scenario's last step is at 6 s; the ticker then ends the TEST run by itself.
        idle(6_500)
        assertEquals(LinkState.NoDetector, DetectorHub.link.value)
        assertEquals("TEST finished", DetectorHub.log.value.last())
    }

    @Test
    fun refusedBluetoothPermissionFailsTheLink() {
        // The fake detector is present but the Bluetooth permissions were never granted, so the
        // link fails without starting a scan.
        FakeV1Detector(app)
        DetectorLinkService.startV1(app); deliver(); idle()
        assertEquals(LinkState.Failed("Bluetooth permission (Nearby devices) not granted"), DetectorHub.link.value)
        val scanner = app.getSystemService(BluetoothManager::class.java).adapter.bluetoothLeScanner
        assertTrue(shadowOf(scanner).activeScans.isEmpty())
    }

    @Test
    fun scanTimesOutAfter30sWithNoDetectorNearby() {
        grantBluetooth()
        DetectorLinkService.startV1(app); deliver()
        val scanner = shadowOf(app.getSystemService(BluetoothManager::class.java).adapter.bluetoothLeScanner)
        assertEquals(1, scanner.activeScans.size)
        // At 29 s the scan is still searching. After another 1.5 s, 30.5 s in total, it has failed
        // and removed its scan.
        idle(29_000)
        assertEquals(LinkState.Searching(DetectorKind.V1_GEN2), DetectorHub.link.value)
        idle(1_500)
        assertEquals(LinkState.Failed("no Valentine One Gen2 / V1connection LE found nearby (30 s)"), DetectorHub.link.value)
        assertTrue(scanner.activeScans.isEmpty())
    }
}
