/*
 * Drives camera alerts end to end under Robolectric. The app is launched, and the alert service is
 * built by hand from the start intent the app sends. A simulated GPS fix near a known camera then
 * makes the service record an alert in CameraAlertBus. From there the tests check the strip, the
 * banner, the notification's tap and STOP action, a per-camera tone, and a lock screen that holds
 * a tap until the PIN is entered. CameraAlertBus lives longer than one test, so it is reset before
 * and after each test, and every start intent must be handed on with deliver before the service
 * exists.
 */
package com.dalrono.signal.alerts

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.dalrono.signal.SignalApp
import com.dalrono.signal.map.MapAssets
import com.dalrono.signal.stubs.FakeAndroidKeyStore
import com.dalrono.signal.ui.MainActivity
import com.dalrono.signal.ui.Tac
import com.dalrono.signal.ui.drawn
import com.dalrono.signal.ui.launchApp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Camera alerts from the app's start: the overlay's Start, the strip, the banner, the notification, the lock screen. */
@RunWith(RobolectricTestRunner::class)
class CameraAlertsAppTest {
    /**
     * The empty rule launches no activity; each test starts its own with launchApp, and the rule
     * only finds and drives Compose nodes.
     */
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * These getters resolve on every access, so they always follow the application of the test
     * that is running.
     */
    private val app: SignalApp get() = ApplicationProvider.getApplicationContext()
    private val lm get() = app.getSystemService(LocationManager::class.java)
    private val nm get() = app.getSystemService(NotificationManager::class.java)
    /** The title the map's detail dialog shows for ladot:1-1. */
    private val cam by lazy { MapAssets.load(app).second.points.first { it.key == "ladot:1-1" }.title }

    @Before fun setUp() {
        // Notification permission, location and the GPS provider are enabled first, so simulated
        // fixes reach the service and its notifications can be read back.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        shadowOf(lm).setLocationEnabled(true)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // The run and the last alert are static and survive between tests, so a leftover running
        // run or alert could show the strip or satisfy an assertion before the test has done
        // anything.
        CameraAlertBus.run.value = AlertRun()
        CameraAlertBus.last.value = null
    }

    /**
     * The same reset afterwards keeps later test classes from starting with a run in progress.
     */
    @After fun tearDown() {
        CameraAlertBus.run.value = AlertRun()
        CameraAlertBus.last.value = null
    }

    /** Android handing the service the next intent the app sent it. */
    private fun deliver(svc: CameraAlertService?): CameraAlertService {
        // Pulls started-service intents until one targets CameraAlertService, skipping any others
        // the app sent first; the sequence ends at the first null, so first throws if no such
        // intent was sent.
        val i = generateSequence { shadowOf(app).nextStartedService }
            .first { it.component?.className == CameraAlertService::class.java.name }
        // An existing instance takes the intent through onStartCommand, the way Android reuses a
        // running service; startId 2 marks it as a later command.
        if (svc != null) { svc.onStartCommand(i, 0, 2); return svc }
        // With no instance yet, the service is built with the intent, created, and given its first
        // command with startId 1.
        return Robolectric.buildService(CameraAlertService::class.java, i).create().startCommand(0, 1).get()
    }

    /** A GPS fix 200 m north of the LADOT camera ladot:1-1 (34.0981, -118.30905). */
    private fun fixNearCamera() {
        // 200 m divided by 111,195 m per degree of latitude is about 0.0018°, so the fix lies due
        // north with the longitude unchanged.
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 34.0981 + 200 / 111_195.0; longitude = -118.30905; accuracy = 10f
            // Stamping the fix with the current wall time and elapsed realtime makes it a fresh
            // fix.
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        // Idling the main looper runs the location callback; waitForIdle then lets Compose redraw
        // from the updated bus.
        shadowOf(Looper.getMainLooper()).idle()
        rule.waitForIdle()
    }

    /** A notification's tap for ladot:1-1, handed to the running activity. */
    private fun showCamera(s: ActivityScenario<MainActivity>) {
        // The intent copies a notification tap and goes through callActivityOnNewIntent, the path
        // taken when the activity is already running.
        val tap = Intent(CameraAlertActions.SHOW_CAMERA).putExtra(CameraAlertActions.EXTRA_KEY, "ladot:1-1")
        s.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, tap) }
    }

    /**
     * Native graphics mode renders real pixels, so the strip's colour can be read back from the
     * drawn activity.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun startFromTheOverlayThenTheBannerAndTheNotificationOpenTheMapOnTheCamera() {
        val s = launchApp()
        rule.onNodeWithContentDescription("Camera alerts").performClick()
        // Tapping Start sends the start intent; deliver(null) then builds the service, and only
        // after that does the strip read CAMERA ALERTS ON.
        rule.onNodeWithText("Start camera alerts", substring = true).performClick()
        val svc = deliver(null)
        rule.onNodeWithText("CAMERA ALERTS ON", substring = true).assertExists()

        rule.onNodeWithText("Rules").performClick()
        fixNearCamera()
        // The fix must have made the service record this camera's key as the last alert. Tapping
        // its title then opens the map's detail dialog, which shows the title loaded from
        // MapAssets.
        assertEquals("ladot:1-1", CameraAlertBus.last.value!!.key)
        rule.onNodeWithText(CameraAlertBus.last.value!!.title).performClick()
        rule.onNodeWithText(cam).assertExists()
        rule.onNodeWithText("Close").performClick()
        // On the Map tab the strip above it shows, not the map's drawing.
        val strip = rule.onNodeWithContentDescription("CAMERA ALERTS ON", substring = true).fetchSemanticsNode().boundsInWindow
        // The pixel 2 px in from the strip's left edge, at its vertical middle, must be cyan.
        s.onActivity { assertEquals(Tac.cyan.toArgb(), drawn(it).getPixel(strip.left.toInt() + 2, strip.center.y.toInt())) }

        // The notification's tap reaches the running activity through onNewIntent.
        rule.onNodeWithText("Rules").performClick()
        // The alert notification's content intent is unwrapped with savedIntent and copied before
        // it is delivered as a new intent.
        val n = shadowOf(nm).getNotification(AlertNotifier.ID_ALERT)
        val tap = shadowOf(n.contentIntent).savedIntent
        s.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, Intent(tap)) }
        rule.waitForIdle()
        rule.onNodeWithText(cam).assertExists()
        rule.onNodeWithText("Close").performClick()

        // The notification's STOP ends the run and the app's strip goes with it.
        svc.onStartCommand(shadowOf(n.actions[0].actionIntent).savedIntent, 0, 3)
        rule.waitForIdle()
        rule.onNodeWithText("CAMERA ALERTS ON", substring = true).assertDoesNotExist()
    }

    /** The tone picker's rows run past Robolectric's default screen, where a tap on the last lands outside. */
    @Config(qualifiers = "w411dp-h891dp")
    @Test fun aCameraGetsItsOwnToneFromTheMapAndItsAlertPlaysIt() {
        val s = launchApp()
        showCamera(s)
        // performScrollTo brings the row into view, and the taller screen from the Config keeps
        // the picker's last row inside the window.
        rule.onNodeWithText("Alert for this camera").performScrollTo().performClick()
        rule.onNodeWithText(Tone.BELL.label).performClick()
        rule.onNodeWithText("Alert here: ${Tone.BELL.label}").assertExists()
        rule.onNodeWithText("Close").performClick()

        rule.onNodeWithContentDescription("Camera alerts").performClick()
        // The overlay counts the cameras that now have their own tone.
        rule.onNodeWithText("1 with their own tone", substring = true).assertExists()
        rule.onNodeWithText("Start camera alerts", substring = true).performClick()
        deliver(null)
        fixNearCamera()
        // The tone is carried by the notification channel, so the alert notification must be
        // posted on the channel AlertChannels gives for BELL.
        assertEquals(AlertChannels.forTone(Tone.BELL), shadowOf(nm).getNotification(AlertNotifier.ID_ALERT).channelId)
    }

    @Test fun theLockScreenStopsTheAlertsAndHoldsATapUntilUnlocked() {
        // This test starts the service directly rather than through the overlay, so it grants fine
        // location itself first.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        CameraAlertService.start(app)
        val svc = deliver(null)
        // The fake key store is installed before the lock is set up with the PIN given twice, and
        // then locked at once.
        FakeAndroidKeyStore.install()
        app.lock.setup("135792", "135792", iterations = 1000)
        app.lock.lockNow()
        val s = launchApp()
        // Even behind the lock, the running run shows its strip with a Stop button.
        rule.onNodeWithText("Camera alerts on", substring = true).assertExists()
        rule.onNodeWithText(" Stop").performClick()
        // Stop sends an intent that goes to the existing instance, after which the run flag must
        // be false.
        deliver(svc)
        assertFalse(CameraAlertBus.run.value.running)
        rule.waitForIdle()
        rule.onNodeWithText("Camera alerts on", substring = true).assertDoesNotExist()
        rule.onNodeWithText("Locked").assertExists()

        // A notification tapped while locked waits for the PIN, then opens the map on its camera.
        showCamera(s)
        // The tap from showCamera was sent while locked; entering the PIN must release it, and
        // waitUntil polls up to 5 s for the camera title.
        rule.onNodeWithText("PIN").performTextInput("135792")
        rule.onNodeWithText("Unlock").performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithText(cam).fetchSemanticsNodes().isNotEmpty() }
    }
}
