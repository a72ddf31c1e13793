/*
 * Drives the safety screen and the recording banner under Robolectric with a compose rule, using
 * the recording store and state flow that RecorderBus holds for this application. The first test
 * saves one finished audio take and renders SafetyScreen with callbacks that forward to RecShare
 * and the store. It then checks record requests, the shown duration, the chooser intents for Play
 * and Share, and the two-step delete. The second test assigns RecUi values to RecorderBus.state
 * and checks the banner's text, and that its stop button starts RecorderService with the stop
 * action.
 */
package com.dalrono.signal.rec

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.dalrono.signal.resetFileProviderCache
import com.dalrono.signal.ui.RecShare
import com.dalrono.signal.ui.RecordingBanner
import com.dalrono.signal.ui.SafetyActions
import com.dalrono.signal.ui.SafetyScreen
import com.dalrono.signal.ui.SafetyState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// The plain Application hosts these runs: the parts alone, without SignalApp's start (the app tests take that).
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SafetyScreenTest {
    /**
     * The rule owns the composition, and each test calls setContent on it once.
     */
    @get:Rule
    val compose = createComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * This store comes from the same RecorderBus.store call that the delete callback uses, so the
     * file written here is the one the screen removes.
     */
    private val store = RecorderBus.store(app)

    /** The chooser's inner intent, as the app started it. */
    private fun chosen(): Intent = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!

    @Test
    fun safetyOverlayRecordsAndOpensSharesAndDeletesRecordings() {
        // Called before Play and Share build content URIs for the saved file.
        resetFileProviderCache()
        val t0 = 1_765_000_000_000L
        // Ten bytes are written before finish because the store turns a clean end with no data
        // into FAILED. The 83 000 ms between creation and end is the 1:23 the list is expected to
        // show.
        val m = store.newMeta(RecKind.AUDIO, t0).also { store.file(it).writeBytes(ByteArray(10)) }
            .let { store.finish(it, RecState.COMPLETE, "stopped by you", t0 + 83_000) }
        // Collects, in click order, the kinds the screen asks to record.
        val asked = mutableListOf<RecKind>()
        // Held in Compose state so that the delete callback's reassignment recomposes the list.
        var recordings by mutableStateOf(store.list())
        val noop: (Boolean) -> Unit = {}
        compose.setContent {
            SafetyScreen(
                SafetyState(lockSet = false, lockOnLeave = false, hideRecents = true, biometricAvailable = false,
                    biometric = false, lockAfterRecStart = false, notificationsAllowed = true,
                    freeBytes = 4_000L * RecLimits.MB, hasCamera = false),
                RecUi(), recordings, t0,
                // The recording callbacks as ui/MainActivityRootContent.kt joins them.
                SafetyActions(
                    onRecord = { asked += it }, onStop = {}, onLockNow = {}, onPin = {}, onLockOnLeave = noop,
                    onHideRecents = noop, onBiometric = noop, onLockAfterRec = noop,
                    onPlay = { RecShare.open(app, it) }, onShare = { RecShare.share(app, it) },
                    onDelete = { RecorderBus.store(app).delete(it); recordings = store.list() }, onClose = {},
                ),
            )
        }
        compose.onNodeWithText("Record audio").performClick()
        assertEquals(listOf(RecKind.AUDIO), asked)
        // With hasCamera false, the video action is expected to stay disabled.
        compose.onNodeWithText("Record video").assertIsNotEnabled()
        // 83 000 ms shows as 1:23; substring matching allows the text around it.
        compose.onNodeWithText("1:23", substring = true).assertExists()

        // Play and Share are expected to hand out this content URI built from the stored file
        // name, not a file path.
        val uri = Uri.parse("content://com.dalrono.signal.files/recordings/${m.fileName}")
        compose.onNodeWithText("Play").performScrollTo().performClick()
        // chosen() unwraps the chooser. Play's inner intent must be ACTION_VIEW with the file's
        // URI and the audio/mp4 type.
        chosen().let { assertEquals(listOf(Intent.ACTION_VIEW, uri, "audio/mp4"), listOf(it.action, it.data, it.type)) }
        compose.onNodeWithText("Share").performScrollTo().performClick()
        // Share carries the same URI in EXTRA_STREAM.
        assertEquals(uri, chosen().getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))

        // The first Delete opens a confirmation, and the last node with that text is its
        // confirming button.
        compose.onNodeWithText("Delete").performScrollTo().performClick()
        compose.onAllNodesWithText("Delete").onLast().performClick()
        // The callback deleted the file and reloaded the list from the store, which is now empty.
        compose.onNodeWithText("No recordings yet.").assertExists()
        assertFalse(store.file(m).exists())
    }

    @Test
    fun bannerShowsWhileRecordingAndStopsTheRecorder() {
        // The banner collects RecorderBus.state, so assigning the flow's value below recomposes
        // it. now is fixed at 65 000 ms.
        compose.setContent {
            val ui by RecorderBus.state.collectAsState()
            RecordingBanner(ui, now = 65_000L, onStop = { RecorderService.stop(app) }, onOpenSafety = null)
        }
        // In the flow's initial state there is no stop button.
        compose.onNodeWithText("STOP").assertDoesNotExist()
        RecorderBus.state.value = RecUi(RecPhase.RECORDING, RecKind.VIDEO, startedAt = 0L, fileName = "x.mp4")
        // startedAt 0 and now 65 000 give 65 s, which is shown as 1:05.
        compose.onNodeWithText("● REC VIDEO + AUDIO · 1:05").assertExists()
        compose.onNodeWithText("STOP").performClick()
        // The click shows up as a started service intent carrying RecorderService.ACTION_STOP.
        assertEquals(RecorderService.ACTION_STOP, shadowOf(app).nextStartedService.action)
        // A RecUi that carries only a message is not in the recording phase, so the banner drops
        // its stop button.
        RecorderBus.state.value = RecUi(message = "Saved x.mp4 (stopped by you).")
        compose.onNodeWithText("STOP").assertDoesNotExist()
    }
}
