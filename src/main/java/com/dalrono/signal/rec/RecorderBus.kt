package com.dalrono.signal.rec

import android.content.Context
import android.os.StatFs
import androidx.camera.core.Preview
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow

/** Process-wide recorder state and camera preview. */
object RecorderBus {
    val state = MutableStateFlow(RecUi())

    // Current camera preview, if any; attachPreview hands it a surface provider.
    @Volatile
    internal var preview: Preview? = null

    fun attachPreview(sp: Preview.SurfaceProvider?) {
        // Does nothing when no preview is set; null detaches the surface.
        preview?.setSurfaceProvider(sp)
    }

    fun store(ctx: Context) = RecordingStore(File(ctx.filesDir, "recordings"))

    /**
     * A StatFs failure reports 0 free bytes instead of throwing.
     */
    fun freeBytes(ctx: Context): Long = runCatching {
        StatFs(ctx.filesDir.path).availableBytes
    }.getOrDefault(0L)
}
