package com.dalrono.signal.map

// Recompose-scope restart for liveCamView: calls it again with the captured arguments.
class LiveCamViewRestart(
    private val camInfo: com.dalrono.signal.online.LiveCamInfo,
    private val frame: com.dalrono.signal.online.LiveFrame,
    private val bitmap: androidx.compose.ui.graphics.ImageBitmap?,
    private val timeMillis: Long,
    private val durationMs: Long,
    private val onTap: () -> Unit,
    private val onRetry: () -> Unit,
    private val onClose: (() -> Unit)?,
    private val onFullscreen: (() -> Unit)?,
    private val modifier: androidx.compose.ui.Modifier,
    private val changed: Int,
    private val defaults: Int,
) : (androidx.compose.runtime.Composer, Int) -> Any? {
    /**
     * Argument order must match liveCamView's parameters; timeMillis and durationMs, changed and defaults, and
     * onTap and onRetry share types, so a swap still compiles.
     */
    override fun invoke(composer: androidx.compose.runtime.Composer, flags: Int): Any? = liveCamView(camInfo, frame, bitmap, timeMillis, durationMs, onTap, onRetry, onClose, onFullscreen, modifier, changed, defaults, composer, flags)
}
