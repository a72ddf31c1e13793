/*
 * Compose effect cleanup that unregisters the screen's lifecycle observer, then stops the live
 * location updates.
 */
package com.dalrono.signal.map

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class MapScreenDisposer(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val location: LiveLocation,
) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition, so neither callback outlives the screen.
     */
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
        location.stop()
    }
}
