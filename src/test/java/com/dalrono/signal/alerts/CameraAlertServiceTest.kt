/*
 * Runs the camera alert service through Robolectric. start queues a START intent, which the test
 * hands to a built service. Simulated GPS fixes are then delivered on the main looper, and the
 * posted notifications are inspected. setUp grants fine location, enables GPS and resets
 * CameraAlertBus.run and CameraAlertBus.last, because those values sit on the bus and would
 * otherwise carry from one test into the next. drive places each fix a given distance due north of
 * camera ladot:1-1, converting metres to latitude at 111,195 m per degree.
 */
package com.dalrono.signal.alerts

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

// Camera alerts as the app runs them: CameraAlertService.start, fixes through Robolectric's
// LocationManager shadow, notifications through its NotificationManager shadow.
// The parts run alone on the plain Application; the app tests start SignalApp.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CameraAlertServiceTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val lm = app.getSystemService(LocationManager::class.java)
    private val nm = app.getSystemService(NotificationManager::class.java)

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(lm).setLocationEnabled(true)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        CameraAlertBus.run.value = AlertRun()
        CameraAlertBus.last.value = null
    }

    /** What the overlay's Start does, then Android delivering the START to the service. */
    private fun startService(): CameraAlertService {
        // start only queues an intent on the shadow. The service's create and start command run
        // when buildService and startCommand drive them.
        CameraAlertService.start(app)
        val intent = shadowOf(app).nextStartedService
        assertEquals(CameraAlertActions.START, intent.action)
        return Robolectric.buildService(CameraAlertService::class.java, intent).create()
            .startCommand(0, 1).get()
    }

    /** A GPS fix [northM] metres north of the LADOT camera ladot:1-1 (34.0981, -118.30905). */
    private fun drive(northM: Double, acc: Float = 10f) {
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            // A fix 200 m north adds 200 / 111,195, about 0.0018 degrees of latitude, while the
            // longitude stays on the camera's.
            latitude = 34.0981 + northM / 111_195.0; longitude = -118.30905; accuracy = acc
            // Wall-clock time and elapsedRealtimeNanos are both set to now, so the fix counts as
            // fresh.
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        // Idling the main looper delivers the simulated location to the service before the test
        // asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun nearACameraTheAlertIsPostedOnItsToneChannelAndOpensTheMapOnIt() {
        val svc = startService()
        assertTrue(CameraAlertBus.run.value.running)
        assertEquals(AlertChannels.STATUS, shadowOf(svc).lastForegroundNotification.channelId)
        // At 1,000 m no alert notification is posted, yet the gate already reports OK, so the fix
        // itself was accepted.
        drive(1000.0)
        assertNull(shadowOf(nm).getNotification(AlertNotifier.ID_ALERT))
        assertEquals(GateReason.OK, CameraAlertBus.run.value.gate)
        // 10 s later, so LiveLocation doesn't reject the 800 m as an impossible jump.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        drive(200.0)
        val n = shadowOf(nm).getNotification(AlertNotifier.ID_ALERT)
        assertNotNull(n)
        assertEquals("cam_alert_tone_chime", n.channelId)
        // The tone channel's sound must be the same URI that toneUri builds for CHIME.
        assertEquals(AlertNotifier.toneUri(app, Tone.CHIME), nm.getNotificationChannel(n.channelId).sound)
        assertEquals("ladot:1-1", CameraAlertBus.last.value!!.key)
        assertEquals(1, CameraAlertBus.run.value.alerts)
        // The tap opens MainActivity with SHOW_CAMERA and the pin's key, which AlertTap routes.
        val tap = shadowOf(n.contentIntent).savedIntent
        assertEquals(CameraAlertActions.SHOW_CAMERA, tap.action)
        val key = tap.getStringExtra(CameraAlertActions.EXTRA_KEY)
        assertEquals(AlertTap.Action.ShowOnMap("ladot:1-1"), AlertTap.route(false, key))
    }

    @Test
    fun theNotificationsStopEndsTheRun() {
        val svc = startService()
        drive(200.0)
        // The alert notification's first action is Stop. Its PendingIntent's saved intent is fed
        // back to the running service by hand.
        val stop = shadowOf(shadowOf(nm).getNotification(AlertNotifier.ID_ALERT).actions[0].actionIntent).savedIntent
        assertEquals(CameraAlertActions.STOP, stop.action)
        svc.onStartCommand(stop, 0, 2)
        assertFalse(CameraAlertBus.run.value.running)
        assertEquals("Stopped by you", CameraAlertBus.run.value.message)
        assertNull(shadowOf(nm).getNotification(AlertNotifier.ID_ALERT))
        assertTrue(shadowOf(svc).isStoppedBySelf)
        // In-app Stop sends the same action, but only while a run is on.
        CameraAlertService.stop(app)
        // After the run has stopped, stop() queues no new service start.
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun withoutLocationPermissionTheRunFailsWithAMessage() {
        // The permission granted in setUp is denied again here, so the service starts but its run
        // fails at once.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        startService()
        assertFalse(CameraAlertBus.run.value.running)
        assertEquals("Location permission is missing", CameraAlertBus.run.value.message)
    }

    @Test
    fun problemsEachComeWithTheirSettingsScreen() {
        val s = AlertSettings()
        // With default settings and the shadow's default state, no problems are reported.
        assertTrue(AlertNotifier.problems(app, s).isEmpty())
        shadowOf(nm).setNotificationPolicyAccessGranted(true)
        // Priority-only Do Not Disturb is a problem, and its fix intent opens the priority
        // settings.
        nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY)
        assertEquals(Settings.ACTION_ZEN_MODE_PRIORITY_SETTINGS, AlertNotifier.problems(app, s).single().second.action)
        // With notifications off, single() still holds: the notifications-off entry is reported in
        // place of the Do Not Disturb one, not alongside it.
        shadowOf(nm).setNotificationsEnabled(false)
        val (msg, fix) = AlertNotifier.problems(app, s).single()
        assertTrue(msg.startsWith("Notifications are off"))
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, fix.action)
        assertEquals(app.packageName, fix.getStringExtra(Settings.EXTRA_APP_PACKAGE))
        // AlertNotifier.test returns false while notifications are off.
        assertFalse(AlertNotifier.test(app, Tone.BELL))
    }
}
