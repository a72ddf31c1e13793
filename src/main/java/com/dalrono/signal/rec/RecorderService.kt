/*
 * Runs one audio or video recording at a time as a foreground service and publishes its progress
 * through RecorderBus.state. A start intent checks permissions, goes foreground, checks free
 * storage, creates the RecMeta, then hands off to MediaRecorder for audio or CameraX for video,
 * while a coroutine polls free space every five seconds. Every way a recording ends, whether user
 * stop, a limit, an error or low storage, goes through stop and then finishWith. finishWith clears
 * meta first, so any later end event finds nothing to finish and returns. The field meta is the
 * single marker that a recording is active.
 */
package com.dalrono.signal.rec

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.media.MediaRecorder
import android.os.Build
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FallbackStrategy
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.lifecycleScope
import com.dalrono.signal.R
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * The recorder as a foreground service — the owner of the running recording and its
 * file. It runs in the foreground (microphone type, plus camera type for video) so
 * Android keeps the mic/camera open while the app is in the background.
 *
 * Audio: MediaRecorder.
 * Video: CameraX (rear camera + mic, written via [FileOutputOptions]) with a Preview
 * bound next to the video capture.
 *
 * Stopping finalizes the file, and the reason (user / duration / size-limit /
 * low-storage / error) is persisted next to it.
 */
class RecorderService : LifecycleService() {

    /**
     * Resolved on first use, so RecorderBus.store is only called once the service actually records
     * or finishes.
     */
    private val store: RecordingStore by lazy { RecorderBus.store(this) }
    private var mr: MediaRecorder? = null
    private var recording: Recording? = null
    private var meta: RecMeta? = null
    /**
     * Kept so the asynchronous CameraX Finalize event can report why the user or the storage guard
     * asked to stop; it stays null when CameraX ends on its own limit or error.
     */
    private var stopReason: String? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        when (intent?.action) {
            ACTION_STOP -> stop("stopped by you")
            ACTION_START -> {
                // A second start while meta is set is ignored, so the running recording and its
                // file are never replaced.
                if (meta != null) return START_NOT_STICKY // already recording
                // A missing or unknown kind name yields null, and the elvis turns that into fail,
                // which ends the service.
                val kind = intent.getStringExtra(EXTRA_KIND)
                    ?.let { runCatching { RecKind.valueOf(it) }.getOrNull() }
                    ?: return fail("Unknown recording type")
                start(kind)
            }
            else -> if (meta == null) stopSelf()
        }
        return START_NOT_STICKY
    }

    private fun has(p: String) =
        ContextCompat.checkSelfPermission(this, p) == PackageManager.PERMISSION_GRANTED

    /**
     * Leaves the UI idle with only a message. stopForegroundCompat swallows errors, so fail is
     * also safe to call before startForeground has run.
     */
    private fun fail(msg: String): Int {
        RecorderBus.state.value = RecUi(message = msg)
        stopForegroundCompat()
        stopSelf()
        return START_NOT_STICKY
    }

    private fun start(kind: RecKind) {
        // Both checks run before going foreground. Audio needs RECORD_AUDIO, and video also needs
        // CAMERA.
        if (!has(Manifest.permission.RECORD_AUDIO) ||
            (kind == RecKind.VIDEO && !has(Manifest.permission.CAMERA))
        ) { fail("Permission missing"); return }

        RecorderBus.state.value = RecUi(RecPhase.STARTING, kind)
        val started = System.currentTimeMillis()
        // Audio type always; + camera type for video so the OS keeps the camera alive in
        // background.
        try {
            // The two type flags are bit-ORed into one mask. On SDK_INT below R the three-argument
            // startForeground is skipped and no type is passed.
            val fgsType = if (kind == RecKind.VIDEO)
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
            else
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                startForeground(NOTIF_ID, notification(kind, started), fgsType)
            } else {
                @Suppress("DEPRECATION")
                startForeground(NOTIF_ID, notification(kind, started))
            }
        } catch (e: Exception) {
            // OS refused to let the service go foreground: report it and stop.
            fail("Android didn't allow recording to start (${e.javaClass.simpleName})." +
                " Open EzRadar and tap Record again.")
            return
        }

        // Re-check storage now that we're in the foreground.
        RecLimits.startCheck(kind, RecorderBus.freeBytes(this))?.let { fail(it); return }

        val m = store.newMeta(kind, started)
        // meta must be set before startAudio or startVideo, because their error paths call
        // finishWith, which returns at once when meta is null.
        meta = m
        if (kind == RecKind.AUDIO) startAudio(m) else startVideo(m)

        // Periodic storage guard: stop cleanly with a reason before storage runs out.
        lifecycleScope.launch {
            // The loop ends once finishWith clears meta. If space stays low, stop is called again
            // every 5 s, and stop ignores the repeats while the phase is STOPPING.
            while (isActive && meta != null) {
                delay(5_000)
                val current = meta ?: break
                if (RecorderBus.freeBytes(this@RecorderService) < RecLimits.stopBelowFree(current.kind)) {
                    stop("storage low; stopped to protect the file")
                }
            }
        }
    }

    /**
     * Gives 128 kbps AAC at 44.1 kHz in an MPEG-4 file. Source, format and encoder must be set in
     * this order and before prepare, as MediaRecorder's state machine requires.
     */
    private fun startAudio(m: RecMeta) {
        try {
            val r = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(this)
                    else @Suppress("DEPRECATION") MediaRecorder()
            mr = r
            r.apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setAudioEncodingBitRate(128_000)
                setAudioSamplingRate(44_100)
                setMaxDuration(RecLimits.AUDIO_MAX_MS.toInt()) // 4 h
                setMaxFileSize(RecLimits.AUDIO_MAX_BYTES)
                setOutputFile(store.file(m).absolutePath)
                // The limits set above arrive here as info events and are turned into ordinary
                // stops with a readable reason.
                setOnInfoListener { _, what, _ ->
                    when (what) {
                        MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED ->
                            stop("time limit reached (4 h)")
                        MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED ->
                            stop("size limit reached (1 GB)")
                    }
                }
                // A runtime error skips stop and finishes directly as INTERRUPTED, keeping
                // whatever was written.
                setOnErrorListener { _, what, _ ->
                    finishWith(RecState.INTERRUPTED, "microphone error ($what); the file may be incomplete")
                }
                prepare()
                start()
            }
            RecorderBus.state.value = RecUi(RecPhase.RECORDING, RecKind.AUDIO, m.startedAt, m.fileName)
        } catch (e: Exception) {
            // Releases a recorder that was created but failed in a setter, prepare or start, so
            // the microphone is not held.
            mr?.release()
            mr = null
            finishWith(
                RecState.FAILED,
                "microphone unavailable (${e.javaClass.simpleName}); maybe in use by a call or another app"
            )
        }
    }

    private fun startVideo(m: RecMeta) {
        // The provider arrives asynchronously, and the listener runs on the main thread. Until
        // VideoRecordEvent.Start fires, the UI stays in STARTING.
        val providerFuture = ProcessCameraProvider.getInstance(this)
        providerFuture.addListener({
            try {
                val provider = providerFuture.get()
                val selector = CameraSelector.DEFAULT_BACK_CAMERA
                if (!provider.hasCamera(selector)) {
                    finishWith(RecState.FAILED, "no rear camera"); return@addListener
                }
                // HD is requested first. If it is not supported, CameraX picks another quality
                // under the lowerQualityOrHigherThan rule with SD as the reference.
                val recorder = Recorder.Builder()
                    .setQualitySelector(
                        QualitySelector.from(
                            Quality.HD, FallbackStrategy.lowerQualityOrHigherThan(Quality.SD)
                        )
                    ).build()
                val videoCapture = VideoCapture.withOutput(recorder)
                val preview = Preview.Builder().build()
                // Clears earlier bindings before binding preview and video capture together. The
                // service is the lifecycle owner, so CameraX also closes the camera when the
                // service is destroyed.
                provider.unbindAll()
                provider.bindToLifecycle(this, selector, preview, videoCapture)
                // Published so a screen can attach a surface. finishWith detaches it and clears
                // the reference again.
                RecorderBus.preview = preview

                // When CameraX reaches the size or duration limit it ends the recording itself.
                // That end arrives as a Finalize event with an error, not through stop.
                val option = FileOutputOptions.Builder(store.file(m))
                    .setFileSizeLimit(RecLimits.VIDEO_MAX_BYTES)
                    .setDurationLimitMillis(RecLimits.VIDEO_MAX_MS)
                    .build()
                recording = videoCapture.output
                    .prepareRecording(this, option)
                    .withAudioEnabled()
                    .start(ContextCompat.getMainExecutor(this)) { event ->
                        when (event) {
                            is VideoRecordEvent.Start ->
                                RecorderBus.state.value =
                                    RecUi(RecPhase.RECORDING, RecKind.VIDEO, m.startedAt, m.fileName)
                            is VideoRecordEvent.Finalize -> {
                                // The status and reason come from the CameraX finalize error
                                // together with any stopReason saved by stop.
                                val (st, eRsn) =
                                    EndReasons.fromCameraX(event.error, stopReason)
                                finishWith(st, eRsn)
                            }
                            else -> {}
                        }
                    }
            } catch (e: Exception) {
                finishWith(
                    RecState.FAILED,
                    "camera unavailable (${e.javaClass.simpleName}); it may be in use by another app"
                )
            }
        }, ContextCompat.getMainExecutor(this))
    }

    private fun stop(reason: String) {
        val current = meta
        // With nothing recording, a stop request just removes the notification and ends the
        // service.
        if (current == null) { stopForegroundCompat(); stopSelf(); return }
        // Repeat stop requests are ignored once stopping has begun, for example a notification tap
        // during a storage-guard stop.
        if (RecorderBus.state.value.phase == RecPhase.STOPPING) return
        stopReason = reason
        RecorderBus.state.value = RecorderBus.state.value.copy(phase = RecPhase.STOPPING)
        mr?.let {
            // MediaRecorder.stop throws when no valid data was captured, so a very short recording
            // is saved as FAILED with an explanatory suffix.
            val ok = runCatching { it.stop() }.isSuccess
            it.release(); mr = null
            finishWith(
                if (ok) RecState.COMPLETE else RecState.FAILED,
                if (ok) reason else "$reason; too short or no audio captured"
            )
        } ?: recording?.stop() // → VideoRecordEvent.Finalize continues in [finishWith]
            ?: finishWith(RecState.FAILED, reason)
    }

    /**
     * Each resource is cleared even if it was never used. The camera unbind is wrapped in
     * runCatching so a provider failure cannot block store.finish.
     */
    private fun finishWith(state: RecState, reason: String) {
        val m = meta ?: return
        meta = null
        runCatching { mr?.release() }; mr = null
        recording = null
        RecorderBus.preview?.setSurfaceProvider(null)
        RecorderBus.preview = null
        runCatching { ProcessCameraProvider.getInstance(this).get().unbindAll() }
        val finished = store.finish(m, state, reason, System.currentTimeMillis())
        // finished.state is used rather than the requested state, so the message matches what the
        // store recorded.
        val msg = when (finished.state) {
            RecState.COMPLETE -> "Saved ${finished.fileName} (${reason})."
            RecState.INTERRUPTED -> "Recording interrupted: ${finished.reason}."
            else -> "Recording failed: ${finished.reason}."
        }
        RecorderBus.state.value = RecUi(message = msg) // idle (plus the final notice)
        stopForegroundCompat()
        stopSelf()
    }

    private fun stopForegroundCompat() {
        // STOP_FOREGROUND_REMOVE also removes the ongoing notification, and any exception here is
        // swallowed.
        runCatching { stopForeground(STOP_FOREGROUND_REMOVE) }
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        // recording outlives the UI
        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        // Best-effort: the service is going away while recording. Stop and save cleanly
        // here, and mark anything not finalized as interrupted.
        if (meta != null) {
            // finishWith clears meta, so after an audio stop the video and fallback branches below
            // find nothing to do.
            mr?.let {
                val ok = runCatching { it.stop() }.isSuccess
                it.release(); mr = null
                finishWith(
                    if (ok) RecState.COMPLETE else RecState.INTERRUPTED,
                    "service stopped by the system"
                )
            }
            // The Finalize event this may trigger arrives after meta is cleared, so its finishWith
            // returns without writing. The store.finish call below records the result directly.
            recording?.let { runCatching { it.stop() } }
            meta?.let {
                store.finish(it, RecState.INTERRUPTED,
                    "service stopped by the system before finalizing", System.currentTimeMillis())
            }
            meta = null
        }
        RecorderBus.preview = null
        // Keeps the last message but forces the idle phase, so the UI never shows recording after
        // the service is gone.
        if (RecorderBus.state.value.phase != RecPhase.IDLE) {
            RecorderBus.state.value = RecUi(message = RecorderBus.state.value.message)
        }
        super.onDestroy()
    }

    private fun notification(kind: RecKind, startedAt: Long): Notification {
        val nm = getSystemService(NotificationManager::class.java)
        // Re-creating a channel with the same id is harmless, so this runs on every start. Low
        // importance and no sound keep it a silent, persistent notice.
        val chan = NotificationChannel(CH_REC, "Recording (while active)", NotificationManager.IMPORTANCE_LOW)
            .apply {
                description = "Shown for as long as EzRadar is recording audio or video"
                setSound(null, null)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC // shown on the lock screen
            }
        nm.createNotificationChannel(chan)
        // Distinct request codes, 7 here and 8 below, keep the stop and open PendingIntents from
        // replacing each other.
        val stopPi = PendingIntent.getService(
            this, 7,
            Intent(this, RecorderService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE // explicit (service) PI → IMMUTABLE
        )
        // This is null if the package has no launcher activity, and then tapping the notification
        // does nothing.
        val openPi = packageManager.getLaunchIntentForPackage(packageName)?.let { li ->
            PendingIntent.getActivity(this, 8, li, PendingIntent.FLAG_IMMUTABLE)
        }
        val kindWord = if (kind == RecKind.VIDEO) "video + audio (rear camera)" else "audio"
        return NotificationCompat.Builder(this, CH_REC)
            .setSmallIcon(R.drawable.ic_stat_signal)
            .setContentTitle("EzRadar recording $kindWord")
            .setContentText("Tap Stop to finish and save. ${RecLimits.describe(kind)}")
            .setStyle(NotificationCompat.BigTextStyle()
                .bigText("Tap Stop to finish and save. ${RecLimits.describe(kind)}"))
            .setUsesChronometer(true)
            .setWhen(startedAt)
            .setShowWhen(true)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .setContentIntent(openPi)
            .addAction(0, "Stop recording", stopPi)
            .build()
    }

    companion object {
        const val CH_REC = "recording"
        const val NOTIF_ID = 77
        const val EXTRA_KIND = "kind"
        const val ACTION_START = "com.dalrono.signal.rec.START"
        const val ACTION_STOP = "com.dalrono.signal.rec.STOP"

        /**
         * startForegroundService obliges the service to call startForeground soon after, and start
         * does so right after the permission check.
         */
        fun start(ctx: Context, kind: RecKind) {
            ContextCompat.startForegroundService(
                ctx, Intent(ctx, RecorderService::class.java)
                    .setAction(ACTION_START).putExtra(EXTRA_KIND, kind.name)
            )
        }

        /** Asks the running service to stop and save. */
        fun stop(ctx: Context): ComponentName? {
            // Returns null when the service could not be found. If nothing is recording, the
            // service just ends itself.
            return ctx.startService(
                Intent(ctx, RecorderService::class.java).setAction(ACTION_STOP)
            )
        }
    }
}
