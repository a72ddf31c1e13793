package com.dalrono.signal.alerts

import com.dalrono.signal.map.CameraPoint
import kotlin.math.max
import kotlin.math.min

/** Alert distances, GPS accuracy limit and rate-limit constants for camera alerts. */
internal object AlertPolicy {
    /**
     * At most 6 alerts per WINDOW_MS, at least MIN_GAP_MS apart.
     */
    const val MAX_IN_WINDOW = 6
    /**
     * 2 minutes = 120_000 ms.
     */
    const val WINDOW_MS = 2 * 60_000L
    const val MIN_GAP_MS = 10_000L
    /**
     * Distance in metres, like the radius.
     */
    const val DEDUPE_M = 120.0

    /** Largest accepted GPS accuracy: half the alert radius, capped at 100 m. */
    fun maxAccuracyM(radiusM: Int): Double = min(100.0, radiusM / 2.0)

    /** Alert distance: the radius plus the camera's category padding. */
    fun inner(radiusM: Int, p: CameraPoint): Double = (radiusM + AlertCats.padM(p)).toDouble()

    /** Outer hysteresis distance; always greater than [inner]. */
    fun outer(radiusM: Int, p: CameraPoint): Double = max(inner(radiusM, p) * 1.5, inner(radiusM, p) + 100)
}
