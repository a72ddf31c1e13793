package com.dalrono.signal.map

// Cleanup of LiveCamView's DisposableEffect: detaches the lifecycle observer and stops the poller.
class LiveCamViewDisposable(
    private val owner: androidx.lifecycle.LifecycleOwner,
    private val observer: androidx.lifecycle.LifecycleEventObserver,
    private val poller: com.dalrono.signal.online.ForegroundPoller,
) : androidx.compose.runtime.DisposableEffectResult {
    /**
     * Called when the effect leaves composition or its keys change; both registrations are undone
     * here.
     */
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
        poller.stop()
    }
}
