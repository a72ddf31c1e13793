package com.dalrono.signal.map

import com.dalrono.signal.ui.CompassMath
import kotlin.math.abs
import kotlin.math.exp

/**
 * Smooths a heading in degrees toward a target:
 * - moves along the shortest arc across 0/360 (350° → 10° travels +20°, not −340°);
 * - eases exponentially with time constant [tauSec];
 * - caps the turn rate at [maxRateDegPerSec];
 * - holds still while within [deadbandDeg] of the target.
 */
class HeadingSmoother(
    private val tauSec: Float = 0.45f,
    private val deadbandDeg: Float = 1.5f,
    private val maxRateDegPerSec: Float = 240f,
) {
    /** Smoothed heading in degrees; null until the first [step] seeds it. */
    var value: Float? = null
        private set

    fun reset() {
        value = null
    }

    /**
     * Advance toward [target] (degrees) over [dtSec] seconds and return the smoothed heading.
     */
    fun step(target: Float, dtSec: Float): Float {
        // The first call only seeds: it takes the normalized target at once, with no easing or
        // rate cap.
        val cur = value ?: return CompassMath.normalize(target).also { value = it }
        val delta = CompassMath.shortestDelta(cur, target)
        // Within the deadband, or no time passed: hold still.
        if (abs(delta) <= deadbandDeg || dtSec <= 0f) return cur
        // Fraction of the gap closed this step; dt 0.1 s with tau 0.45 s gives 1 − e^−0.222 ≈
        // 0.20.
        val alpha = (1f - exp(-dtSec / tauSec))
        val maxStep = maxRateDegPerSec * dtSec
        // The rate cap binds on large gaps: 90° × 0.20 = 18°, which is within the 24° allowed for
        // 0.1 s at 240°/s.
        val move = (delta * alpha).coerceIn(-maxStep, maxStep)
        return CompassMath.normalize(cur + move).also { value = it }
    }

    /** True once the smoothed heading is within the deadband of [target]. */
    fun settled(target: Float): Boolean {
        val cur = value ?: return false
        return abs(CompassMath.shortestDelta(cur, target)) <= deadbandDeg
    }
}
