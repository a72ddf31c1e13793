/*
 * Launches the whole app and taps through MainActivity's UI with the Compose rule, while
 * RecorderService is run by hand. Robolectric queues the app's startService intents, and deliver()
 * hands the next one for RecorderService to a single service instance, then idles the main looper
 * and Compose. setUp registers ample free space under filesDir and resets RecorderBus.state, so
 * storage checks pass and no earlier run leaks in.
 */
package com.dalrono.signal.rec

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dalrono.signal.SignalApp
import com.dalrono.signal.stubs.FakeAndroidKeyStore
import com.dalrono.signal.ui.MainActivity
import com.dalrono.signal.ui.launchApp
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs

/** Recording as the app joins it: from MainActivity's top bar, the Safety overlay and its dialogs to RecorderService. */
@RunWith(RobolectricTestRunner::class)
class RecordFromAppTest {
    /**
     * An empty rule, because launchApp starts the activity; the rule only finds and clicks nodes.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val app: SignalApp get() = ApplicationProvider.getApplicationContext()
    private val store get() = RecorderBus.store(app)
    /**
     * Created on the first deliver() and kept for the test, so the stop reaches the instance that
     * started recording.
     */
    private val service by lazy { Robolectric.buildService(RecorderService::class.java).create() }
    private var startId = 0

    @Before fun setUp() {
        FakeAndroidKeyStore.install()
        ShadowStatFs.registerStats(app.filesDir, 1_000_000, 1_000_000, 1_000_000) // about 4 GB
        RecorderBus.state.value = RecUi()
    }

    /** Hands the app's next RecorderService call to the one service instance, as Android does. */
    private fun deliver() {
        // Skips other started services; first() throws if no RecorderService intent was queued.
        val intent = generateSequence { shadowOf(app).nextStartedService }
            .first { it.component?.className == RecorderService::class.java.name }
        // Start ids rise by one per command, as the system's do.
        service.withIntent(intent).startCommand(0, ++startId)
        shadowOf(Looper.getMainLooper()).idle()
        rule.waitForIdle()
    }

    @Test fun safetyRecordsAudioAfterConsentAndPermission() {
        val s = launchApp()
        rule.onNodeWithContentDescription("Safety").performClick()
        rule.onNodeWithText("Record audio").performClick()
        rule.onNodeWithText("Recording consent").assertExists()
        rule.onNodeWithText("I agree, record").performClick()

        // Not yet granted: the app asks, and the answer goes through handleResult to the start.
        lateinit var a: MainActivity
        s.onActivity { a = it }
        // The recorded request supplies the code and permissions the answer below must carry.
        val asked = shadowOf(a).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.RECORD_AUDIO), asked.requestedPermissions)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        s.onActivity { it.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED)) }
        deliver()
        assertEquals(RecPhase.RECORDING, RecorderBus.state.value.phase)
        rule.onNodeWithText("● REC AUDIO", substring = true).assertExists()
        // Consent is persisted in safety_ui under recConsent.
        assertTrue(app.getSharedPreferences("safety_ui", Context.MODE_PRIVATE).getBoolean("recConsent", false))
        store.file(store.list().single()).writeBytes(ByteArray(64)) // stands for the microphone's samples

        rule.onNodeWithText("STOP").performClick()
        deliver()
        rule.onNodeWithText("● REC AUDIO", substring = true).assertDoesNotExist()
        val done = store.list().single()
        // The stop reached the same instance, which closed the file as COMPLETE.
        assertEquals(RecState.COMPLETE, done.state)
        // The overlay's list shows the new file without a refresh.
        rule.onNodeWithText("Recordings (1)", ignoreCase = true).performScrollTo().assertExists()
        s.close()
    }

    @Test fun quickRecordLocksTheApp1200msAfterTheRecordingStarts() {
        // setup returns null when the PIN and its repeat match.
        assertEquals(null, app.lock.setup("135792", "135792", iterations = 1000))
        // commit() writes at once, so the launched app reads audio as the default kind and
        // lock-after-record on.
        app.getSharedPreferences("safety_ui", Context.MODE_PRIVATE).edit()
            .putString("recDefaultKind", RecKind.AUDIO.name).putBoolean("lockAfterRec", true).commit()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val s = launchApp()
        rule.onNodeWithContentDescription("Quick record").performClick()
        deliver()
        assertEquals(RecPhase.RECORDING to RecKind.AUDIO, RecorderBus.state.value.let { it.phase to it.kind })
        // 1,000 ms after the start the app is still open; 300 ms more passes the 1,200 ms mark and
        // the lock screen shows.
        rule.mainClock.advanceTimeBy(1_000)
        assertFalse(app.lock.locked)
        rule.mainClock.advanceTimeBy(300)
        rule.waitForIdle()
        assertTrue(app.lock.locked)
        rule.onNodeWithText("Locked").assertExists()
        s.close()
    }
}
