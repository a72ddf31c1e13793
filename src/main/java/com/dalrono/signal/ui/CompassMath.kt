package com.dalrono.signal.ui

import android.hardware.SensorManager
import android.view.Surface

/**
 * CompassMath — device-free helpers for the passive heading compass.
 *
 * Units: degrees for display, radians only inside SensorManager rotation APIs
 * (converted at the edges by CompassTracker).
 */
object CompassMath {

    /** Map a heading into [0, 360). */
    fun normalize(deg: Float): Float = ((deg % 360f) + 360f) % 360f

    /** Signed shortest angular delta (to − from) in (−180, 180], correct across 0/360. */
    fun shortestDelta(from: Float, to: Float): Float {
        // Normalizing both ends first keeps d in (−360, 360), so one ±360 correction is enough.
        // Example: from 359 to 2 gives 2 − 359 = −357, then +360 = 3.
        var d = normalize(to) - normalize(from)
        if (d > 180f) d -= 360f
        // An exact half turn always comes out as +180, never −180.
        if (d <= -180f) d += 360f
        return d
    }

    /**
     * One step of circular smoothing: move [prev] toward [next] by [alpha] along the
     * shortest arc, keeping the result normalized. NEVER lerp raw angles — 359→2 crossing
     * zero must move 3°, not 357°.
     * Contract:
     *  - prev == null → normalize(next) (first sample passes straight through)
     *  - alpha == 1   → normalize(next)
     *  - alpha == 0   → normalize(prev)
     */
    fun smooth(prev: Float?, next: Float, alpha: Float): Float =
        if (prev == null) normalize(next)
        else normalize(prev + alpha * shortestDelta(prev, next))

    /**
     * SensorManager axis pair for the current display rotation. The rotation-vector /
     * orientation angles are measured in the sensor's native frame; remapping through the
     * display rotation is what keeps heading correct when the operator rotates the phone.
     * Off by one here rotates the needle 90° from reality.
     */
    fun remapAxes(displayRotation: Int): Pair<Int, Int> = when (displayRotation) {
        Surface.ROTATION_90 -> SensorManager.AXIS_Y to SensorManager.AXIS_MINUS_X
        Surface.ROTATION_180 -> SensorManager.AXIS_MINUS_X to SensorManager.AXIS_MINUS_Y
        Surface.ROTATION_270 -> SensorManager.AXIS_MINUS_Y to SensorManager.AXIS_X
        else -> SensorManager.AXIS_X to SensorManager.AXIS_Y // ROTATION_0
    }

    /**
     * Honest quality status, worst judgement first: no data yet → STARTING; magnetometer
     * UNRELIABLE(0)/NO_CONTACT(-1) → NEEDS_CALIBRATION; LOW(1) or heading σ > 25° →
     * LOW_ACCURACY (> 45° → NEEDS_CALIBRATION); else OK. headingAccDeg null → no claim,
     * stay OK.
     */
    fun status(hasData: Boolean, magAccuracy: Int?, headingAccDeg: Float?): CompassStatus = when {
        !hasData -> CompassStatus.STARTING
        // First match wins, so a LOW magnetometer returns LOW_ACCURACY here before σ is looked at.
        magAccuracy == SensorManager.SENSOR_STATUS_UNRELIABLE ||
            magAccuracy == SensorManager.SENSOR_STATUS_NO_CONTACT -> CompassStatus.NEEDS_CALIBRATION
        magAccuracy == SensorManager.SENSOR_STATUS_ACCURACY_LOW -> CompassStatus.LOW_ACCURACY
        // The 45° test must come before the 25° one, or it could never be reached.
        headingAccDeg != null && headingAccDeg > 45f -> CompassStatus.NEEDS_CALIBRATION
        headingAccDeg != null && headingAccDeg > 25f -> CompassStatus.LOW_ACCURACY
        else -> CompassStatus.OK
    }

    /** 8-point cardinal for deg (~±22.5° per bucket). */
    fun cardinal(deg: Float): String {
        val names = arrayOf("N", "NE", "E", "SE", "S", "SW", "W", "NW")
        // Adding 22.5 centres each 45° bucket, and % 8 folds 337.5–360 back to N. Example: 350 →
        // 372.5 / 45 = 8.3 → 8 → N, while 22.5 lands in NE.
        val idx = (((normalize(deg) + 22.5f) / 45f).toInt()) % 8
        return names[idx]
    }
}
