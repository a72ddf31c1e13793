/*
 * Loads PackStore data for the viewport's visible(0f) region, returning PackStore's result.
 */
package com.dalrono.signal.map

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.aheadMapLoad(vq: Viewport): Boolean = PackStore.load(vq.visible(0f))
