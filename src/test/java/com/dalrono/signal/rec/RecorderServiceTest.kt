/*
 * Runs RecorderService alone on the plain Application, with FakeRearCamera's shadows installed and
 * the two androidx.camera packages instrumented so those shadows apply. RecorderService.start and
 * stop only send intents. deliver() hands each one to a single ServiceController, built on first
 * use and rebuilt after a test destroys it. Outcomes are read from RecorderBus.state, from the
 * store's listing and from each recording's .meta Properties sidecar, while ShadowStatFs sets the
 * free space the storage checks see.
 */
package com.dalrono.signal.rec

import android.Manifest
import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.dalrono.signal.stubs.FakeRearCamera
import java.io.File
import java.time.Duration
import java.util.Properties
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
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
import org.robolectric.shadows.ShadowStatFs

// The plain Application hosts these runs: the parts alone, without SignalApp's start (the app tests take that).
@RunWith(RobolectricTestRunner::class)
@Config(
    application = Application::class,
    shadows = [FakeRearCamera.ShadowProviderCompanion::class, FakeRearCamera.ShadowProvider::class,
        FakeRearCamera.ShadowPending::class, FakeRearCamera.ShadowTake::class],
    instrumentedPackages = ["androidx.camera.lifecycle", "androidx.camera.video"],
)
class RecorderServiceTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val store get() = RecorderBus.store(app)
    /**
     * Nullable so a test can destroy the service and let the next deliver() build a fresh one.
     */
    private var service: ServiceController<RecorderService>? = null
    private var startId = 0

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        freeSpace(1_000_000) // about 4 GB
        RecorderBus.state.value = RecUi()
    }

    /**
     * Sets total, free and available to the same count; with the figures used here 1,000,000
     * blocks is about 4 GB, so 10,000 is about 40 MB and 1,000 about 4 MB.
     */
    private fun freeSpace(blocks: Int) = ShadowStatFs.registerStats(app.filesDir, blocks, blocks, blocks)

    /**
     * idleFor advances the main looper's clock and runs every task due by then, which is what lets
     * the storage guard's delayed checks run.
     */
    private fun idle(d: Duration = Duration.ZERO) = shadowOf(Looper.getMainLooper()).idleFor(d)

    /** Hands the intent the app's call sent to the one service instance, as Android does. */
    private fun deliver() {
        // Takes the next queued start without filtering by class.
        val intent = shadowOf(app).nextStartedService
        val c = service ?: Robolectric.buildService(RecorderService::class.java).create().also { service = it }
        c.withIntent(intent).startCommand(0, ++startId)
        idle()
    }

    /**
     * Reads <id>.meta from the store's directory as a Properties file.
     */
    private fun sidecar(m: RecMeta) = Properties().apply { File(store.dir, "${m.id}.meta").inputStream().use { load(it) } }

    @Test
    fun recordsAudioUntilStoppedAndSavesItsSidecar() {
        RecorderService.start(app, RecKind.AUDIO)
        deliver()
        val ui = RecorderBus.state.value
        assertEquals(RecPhase.RECORDING, ui.phase)
        assertEquals(RecKind.AUDIO, ui.kind)
        val open = store.list().single()
        assertEquals(ui.fileName, open.fileName)
        assertTrue(open.fileName.endsWith(".m4a"))
        // While recording, the sidecar already exists with state RECORDING.
        assertEquals("RECORDING", sidecar(open)["state"])
        // Robolectric's microphone writes nothing; these bytes stand for its samples.
        store.file(open).writeBytes(ByteArray(4096))

        RecorderService.stop(app)
        deliver()
        val done = store.list().single()
        assertEquals(RecState.COMPLETE, done.state)
        assertEquals("stopped by you", done.reason)
        // bytes is the file length at stop, the 4096 written above.
        assertEquals(4096L, done.bytes)
        assertTrue(done.endedAt >= done.startedAt)
        val p = sidecar(done)
        // The sidecar holds the same kind, state, reason and size as the listing.
        assertEquals(listOf("AUDIO", "COMPLETE", "stopped by you", "4096"), listOf(p["kind"], p["state"], p["reason"], p["bytes"]))
        assertEquals(RecPhase.IDLE, RecorderBus.state.value.phase)
        assertTrue(RecorderBus.state.value.message.startsWith("Saved ${done.fileName}"))
    }

    @Test
    fun refusesToStartWithoutPermissionOrSpace() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        RecorderService.start(app, RecKind.VIDEO)
        deliver()
        // Without camera permission the video start leaves RecUi at its defaults apart from the
        // message.
        assertEquals(RecUi(message = "Permission missing"), RecorderBus.state.value)

        freeSpace(10_000) // about 40 MB: below the 50 MB an audio start needs
        RecorderService.start(app, RecKind.AUDIO)
        deliver()
        assertEquals(RecPhase.IDLE, RecorderBus.state.value.phase)
        assertTrue(RecorderBus.state.value.message.startsWith("Not enough free storage"))
        // A refused start creates no recording file.
        assertTrue(store.list().isEmpty())
    }

    @Test
    fun storageGuardStopsARecordingWhenSpaceRunsLow() {
        RecorderService.start(app, RecKind.AUDIO)
        deliver()
        val open = store.list().single()
        store.file(open).writeBytes(ByteArray(512))
        idle(Duration.ofSeconds(5))
        // Five seconds with ample space: still recording.
        assertEquals(RecPhase.RECORDING, RecorderBus.state.value.phase)

        freeSpace(1_000) // about 4 MB: below the 20 MB an audio recording keeps free
        // After the space drops, the next five seconds bring a check that ends the recording as
        // COMPLETE with the storage reason.
        idle(Duration.ofSeconds(5))
        val done = store.list().single()
        assertEquals(RecState.COMPLETE, done.state)
        assertEquals("storage low; stopped to protect the file", done.reason)
        assertEquals(RecPhase.IDLE, RecorderBus.state.value.phase)
    }

    @Test
    fun recordsVideoFromTheRearCamera() {
        RecorderService.start(app, RecKind.VIDEO)
        deliver()
        assertEquals(RecPhase.RECORDING, RecorderBus.state.value.phase)
        assertEquals(RecKind.VIDEO, RecorderBus.state.value.kind)
        // Video publishes a preview; stopping clears it and leaves no camera bound.
        assertNotNull(RecorderBus.preview)
        idle(Duration.ofSeconds(3))

        RecorderService.stop(app)
        deliver()
        val done = store.list().single()
        assertTrue(done.fileName.endsWith(".mp4"))
        assertEquals(RecState.COMPLETE, done.state)
        assertEquals("stopped by you", done.reason)
        assertTrue(done.bytes > 0)
        assertNull(RecorderBus.preview)
        assertTrue(FakeRearCamera.bound.isEmpty())
    }

    @Test
    fun losingTheCameraEndsTheVideoAsInterrupted() {
        RecorderService.start(app, RecKind.VIDEO)
        deliver()
        FakeRearCamera.lose()
        idle()
        val done = store.list().single()
        assertEquals(RecState.INTERRUPTED, done.state)
        // The reason is the text EndReasons gives for CameraX's inactive-source code.
        assertEquals(EndReasons.fromCameraX(EndReasons.CX_SOURCE_INACTIVE, null).second, done.reason)
        assertTrue(RecorderBus.state.value.message.startsWith("Recording interrupted"))
    }

    @Test
    fun systemStoppingTheServiceSavesAudioAndMarksVideoInterrupted() {
        RecorderService.start(app, RecKind.AUDIO)
        deliver()
        store.file(store.list().single()).writeBytes(ByteArray(100))
        service!!.destroy()
        service = null
        // Audio survives the system stop as COMPLETE with the system's reason.
        assertEquals(RecState.COMPLETE to "service stopped by the system", store.list().single().let { it.state to it.reason })

        RecorderService.start(app, RecKind.VIDEO)
        deliver()
        service!!.destroy()
        idle() // the camera's late Finalize finds nothing open
        // Filtered by kind because the audio recording is still listed.
        val video = store.list().single { it.kind == RecKind.VIDEO }
        assertEquals(RecState.INTERRUPTED to "service stopped by the system before finalizing", video.state to video.reason)
        assertEquals(RecPhase.IDLE, RecorderBus.state.value.phase)
        assertTrue(FakeRearCamera.bound.isEmpty())
    }

    @Test
    fun recoversARecordingThatTheProcessDiedDuring() {
        RecorderService.start(app, RecKind.AUDIO)
        deliver()
        val open = store.list().single()
        store.file(open).writeBytes(ByteArray(300))
        // The process dies: no stop, no onDestroy. The next start runs what SignalApp runs.
        assertEquals(0, RecorderBus.store(app).recoverInterrupted(open.id, System.currentTimeMillis()))
        assertEquals(1, RecorderBus.store(app).recoverInterrupted(null, System.currentTimeMillis()))
        val done = store.list().single()
        assertEquals(RecState.INTERRUPTED, done.state)
        assertEquals(300L, done.bytes)
        // endedAt is the later of the start time and the file's last write.
        assertEquals(maxOf(open.startedAt, store.file(open).lastModified()), done.endedAt)
        // Already marked, so another pass recovers nothing.
        assertEquals(0, RecorderBus.store(app).recoverInterrupted(null, System.currentTimeMillis()))
    }
}
