package com.dalrono.signal.detector

import android.app.Activity
import android.app.Application
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dalrono.signal.stubs.FakeV1Detector
import com.dalrono.signal.stubs.FakeV1Detector.Alert
import com.dalrono.signal.ui.MainActivity
import com.dalrono.signal.ui.launchApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config

/** The detector link as the app reaches it: Diag's entry card, the overlay's buttons, the banner above the tabs. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.dalrono.signal.detector"])
class DetectorAppTest {
    private companion object {
        const val NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
        const val RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS"
    }

    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private var svc: ServiceController<DetectorLinkService>? = null

    /** Hands the service the intent the app just sent, as Android would (one instance across commands). */
    private fun deliver() {
        shadowOf(Looper.getMainLooper()).idle()
        val i = shadowOf(app).nextStartedService
        assertEquals(DetectorLinkService::class.java.name, i.component!!.className)
        svc = svc?.withIntent(i)?.startCommand(0, 2) ?: Robolectric.buildService(DetectorLinkService::class.java, i).create().startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idle()
        rule.waitForIdle()
    }

    /** The user answers the system prompt the app opened last: all allowed, or all refused. */
    private fun answerPrompt(s: ActivityScenario<MainActivity>, allow: Boolean) {
        rule.waitForIdle()
        s.onActivity { a ->
            val prompt = shadowOf(a).nextStartedActivityForResult.intent
            val names = prompt.getStringArrayExtra(NAMES)!!
            if (allow) shadowOf(app).grantPermissions(*names)
            val answer = IntArray(names.size) { if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
            shadowOf(a).receiveResult(prompt, Activity.RESULT_OK, Intent().putExtra(NAMES, names).putExtra(RESULTS, answer))
        }
    }

    @Test
    fun diagCardOpensTheOverlayWhichLinksTheDetectorAndItsAlertRaisesTheBanner() {
        SystemClock.setCurrentTimeMillis(1_765_000_000_000)
        DetectorHub.link.value = LinkState.NoDetector; DetectorHub.notice.value = RadarNotice()
        shadowOf(app.getSystemService(BluetoothManager::class.java).adapter).setEnabled(true)
        val v1 = FakeV1Detector(app)
        val s = launchApp()
        answerPrompt(s, allow = false)   // the start's request for what is still missing, Nearby devices among it

        rule.onNodeWithText("Diag").performClick()
        rule.onNodeWithText("Radar detector link (Bluetooth)").performClick()
        // Nearby devices refused at the prompt: the overlay says why and no service starts; allowed, the link starts.
        rule.onNodeWithText("Scan / connect (Bluetooth)").performScrollTo().performClick()
        answerPrompt(s, allow = false)
        rule.onNodeWithContentDescription("Detector status: Not linked: Nearby devices permission was not granted").assertExists()
        assertNull(shadowOf(app).peekNextStartedService())
        rule.onNodeWithText("Scan / connect (Bluetooth)").performScrollTo().performClick()
        answerPrompt(s, allow = true)
        deliver()
        assertEquals(1, v1.advertise())
        shadowOf(Looper.getMainLooper()).idle()
        rule.onNodeWithContentDescription("Detector status: Linked to V1G2 test", substring = true).assertExists()
        assertTrue(v1.display())
        assertTrue(v1.alerts(Alert(34700, 0x22, front = 200)))
        rule.waitForIdle()

        // Back closes the overlay; the banner stays above the tabs and opens the overlay again.
        s.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText("Scan / connect (Bluetooth)").assertDoesNotExist()
        rule.onNodeWithText("RADAR USE IN PROGRESS").performClick()
        rule.onNodeWithText("Disconnect").performScrollTo().performClick()
        deliver()
        assertEquals(LinkState.NoDetector, DetectorHub.link.value)
        rule.onNodeWithText("RADAR USE IN PROGRESS").assertDoesNotExist()

        // A TEST scenario from its button runs through the same service, labelled TEST.
        rule.onNodeWithText("TEST: Laser burst").performScrollTo().performClick()
        deliver()
        assertEquals(LinkState.Simulated("Laser burst"), DetectorHub.link.value)
        rule.onNodeWithText("TEST · RADAR USE IN PROGRESS (SIMULATED)").assertExists()

        s.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText("TEST: Laser burst").assertDoesNotExist()
        s.close()
    }
}
