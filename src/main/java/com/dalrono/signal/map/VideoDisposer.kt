/*
 * Undoes a video effect's setup when it leaves composition: it detaches the lifecycle observer,
 * then frees the player.
 */
package com.dalrono.signal.map

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.media3.exoplayer.ExoPlayer

/** [DisposableEffect] disposal handler for the video player. */
class VideoDisposer(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val player: ExoPlayer,
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
        // After release the player can't be used again, so a new one must be built.
        player.release()
    }
}
