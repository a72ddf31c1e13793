/*
 * Stand-in for the phone's rear camera under Robolectric, where CameraX can open no camera and
 * run no encoder. It is four Robolectric shadows of the CameraX calls that RecorderService makes
 * (ProcessCameraProvider.getInstance/hasCamera/bindToLifecycle/unbindAll, PendingRecording.start,
 * Recording.stop/close); Recorder, VideoCapture, Preview and FileOutputOptions stay the real
 * classes. A started take writes to the FileOutputOptions file and reports
 * VideoRecordEvent.Start; a stop writes the rest and reports VideoRecordEvent.Finalize, both on
 * the listener's executor, as CameraX does. [FakeRearCamera.lose] ends a take the way a camera
 * taken by another app does. Tests use it with
 * @Config(shadows = [its four Shadow* classes],
 * instrumentedPackages = ["androidx.camera.lifecycle", "androidx.camera.video"]).
 */
package com.dalrono.signal.stubs

import android.content.Context
import android.net.Uri
import android.os.SystemClock
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.UseCase
import androidx.camera.core.impl.utils.futures.Futures
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.AudioStats
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.OutputOptions
import androidx.camera.video.OutputResults
import androidx.camera.video.PendingRecording
import androidx.camera.video.Recording
import androidx.camera.video.RecordingStats
import androidx.camera.video.VideoRecordEvent
import androidx.core.util.Consumer
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import java.io.File
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

object FakeRearCamera {
    /** Bytes one second of the stand-in's video adds to the file. */
    private const val BYTES_PER_SECOND = 64 * 1024

    private class Take(
        val recording: Recording, val options: FileOutputOptions,
        val executor: Executor, val listener: Consumer<VideoRecordEvent>, val startedAt: Long,
    )

    private var take: Take? = null

    /** Use cases bound to the camera; empty once it is released. */
    var bound: List<UseCase> = emptyList()
        private set

    internal fun start(p: PendingRecording, executor: Executor, listener: Consumer<VideoRecordEvent>): Recording {
        val options = ReflectionHelpers.getField<FileOutputOptions>(p, "outputOptions")
        val recording = ReflectionHelpers.callStaticMethod<Recording>(Recording::class.java, "from",
            ClassParameter.from(PendingRecording::class.java, p), ClassParameter.from(Long::class.javaPrimitiveType, 1L))
        options.file.writeBytes(ByteArray(0))
        take = Take(recording, options, executor, listener, SystemClock.uptimeMillis())
        val start = ReflectionHelpers.callStaticMethod<VideoRecordEvent>(VideoRecordEvent::class.java, "start",
            ClassParameter.from(OutputOptions::class.java, options), ClassParameter.from(RecordingStats::class.java, stats(options.file)))
        executor.execute { listener.accept(start) }
        return recording
    }

    /** Ends the running take with a VideoRecordEvent.Finalize error code (ERROR_NONE for a clean stop). */
    internal fun finish(recording: Recording?, error: Int) {
        val t = take?.takeIf { recording == null || it.recording === recording } ?: return
        take = null
        val ms = SystemClock.uptimeMillis() - t.startedAt
        t.options.file.appendBytes(ByteArray((BYTES_PER_SECOND * (ms + 1000) / 1000).toInt()))
        val results = ReflectionHelpers.callStaticMethod<OutputResults>(OutputResults::class.java, "of",
            ClassParameter.from(Uri::class.java, Uri.fromFile(t.options.file)))
        val parts = arrayOf(ClassParameter.from(OutputOptions::class.java, t.options),
            ClassParameter.from(RecordingStats::class.java, stats(t.options.file)),
            ClassParameter.from(OutputResults::class.java, results))
        val end = if (error == VideoRecordEvent.Finalize.ERROR_NONE)
            ReflectionHelpers.callStaticMethod<VideoRecordEvent>(VideoRecordEvent::class.java, "finalize", *parts)
        else ReflectionHelpers.callStaticMethod(VideoRecordEvent::class.java, "finalizeWithError", *parts,
            ClassParameter.from(Int::class.javaPrimitiveType, error), ClassParameter.from(Throwable::class.java, null))
        t.executor.execute { t.listener.accept(end) }
    }

    /** The camera is taken away mid-take (another app opened it, or the system closed it). */
    fun lose() = finish(null, VideoRecordEvent.Finalize.ERROR_SOURCE_INACTIVE)

    private fun stats(f: File): RecordingStats {
        val audio = ReflectionHelpers.callStaticMethod<AudioStats>(AudioStats::class.java, "of",
            ClassParameter.from(Int::class.javaPrimitiveType, AudioStats.AUDIO_STATE_ACTIVE),
            ClassParameter.from(Throwable::class.java, null),
            ClassParameter.from(Double::class.javaPrimitiveType, AudioStats.AUDIO_AMPLITUDE_NONE),
            ClassParameter.from(Long::class.javaPrimitiveType, 0L))
        return ReflectionHelpers.callStaticMethod(RecordingStats::class.java, "of",
            ClassParameter.from(Long::class.javaPrimitiveType, 0L),
            ClassParameter.from(Long::class.javaPrimitiveType, f.length()),
            ClassParameter.from(AudioStats::class.java, audio))
    }

    /** CameraX's provider singleton, handed out without initialising a camera backend. */
    @Implements(className = "androidx.camera.lifecycle.ProcessCameraProvider\$Companion", isInAndroidSdk = false)
    class ShadowProviderCompanion {
        @Implementation
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> =
            Futures.immediateFuture(ReflectionHelpers.getStaticField(ProcessCameraProvider::class.java, "sAppInstance"))
    }

    /** One rear camera; binding and unbinding only record the use cases. */
    @Implements(value = ProcessCameraProvider::class, isInAndroidSdk = false)
    class ShadowProvider {
        @Implementation
        fun hasCamera(selector: CameraSelector): Boolean = selector.lensFacing == CameraSelector.LENS_FACING_BACK

        @Implementation
        fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase): Camera? {
            bound = useCases.toList()
            // As CameraX does, the camera is released when its owner is destroyed.
            owner.lifecycle.addObserver(LifecycleEventObserver { _, e ->
                if (e == Lifecycle.Event.ON_DESTROY) bound = emptyList()
            })
            return null
        }

        @Implementation
        fun unbindAll() { bound = emptyList() }
    }

    @Implements(value = PendingRecording::class, isInAndroidSdk = false)
    class ShadowPending {
        @RealObject
        private lateinit var real: PendingRecording

        @Implementation
        fun start(executor: Executor, listener: Consumer<VideoRecordEvent>): Recording = FakeRearCamera.start(real, executor, listener)
    }

    /** Recording.stop() calls close(). */
    @Implements(value = Recording::class, isInAndroidSdk = false)
    class ShadowTake {
        @RealObject
        private lateinit var real: Recording

        @Implementation
        fun close() = FakeRearCamera.finish(real, VideoRecordEvent.Finalize.ERROR_NONE)
    }
}
