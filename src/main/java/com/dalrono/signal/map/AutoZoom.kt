package com.dalrono.signal.map

import kotlin.math.abs
import kotlin.math.exp

/**
 * Motion-adaptive zoom (VIEW only). Piecewise-linear speed→zoom table.
 */
object AutoZoom {
  private val table = arrayOf(
    0.0f to 16.6,
    1.5f to 16.6,
    4.0f to 16.1,
    9.0f to 15.5,
    18.0f to 14.8,
    30.0f to 14.2,
    45.0f to 13.8,
  )

  /** Target zoom for a speed in m/s; null/NaN/0 → stationary anchor. */
  fun forSpeed(speedMps: Float?): Double {
    // Null, NaN and negative speeds all become 0, giving the stationary zoom 16.6.
    val s =
      (
        speedMps?.takeUnless {
          it.isNaN()
        } ?: 0f
        ).coerceAtLeast(0f)
    if (s <= table.first().first) return table.first().second
    for (i in 1 until table.size) {
      val (xHi, yHi) = table[i]
      if (s <= xHi) {
        val (xLo, yLo) = table[i - 1]
        // Linear interpolation, e.g. 6.5 m/s is halfway from 4 to 9: 16.1 + (15.5 − 16.1)·0.5 =
        // 15.8.
        val f = (s - xLo) / (xHi - xLo)
        return yLo + (yHi - yLo) * f
      }
    }
    return table.last().second // above 45 m/s: flat
  }

  /**
   * Frame-rate-independent exponential approach with time constant [tauSec].
   * Settle: returns the target when within 0.02.
   */
  fun ease(current: Double, target: Double, dtSec: Float, tauSec: Float = 1.5f): Double {
    val delta = target - current
    if (abs(delta) < 0.02) return target
    // With dt equal to tau, the step covers 1 − e⁻¹ ≈ 63% of the gap.
    val alpha = 1.0 - exp(-dtSec.toDouble() / tauSec)
    return current + delta * alpha
  }

  /**
   * List range (view-only, NOT layer range): ~90 s·speed, clipped to 600–5000 m.
   */
  fun listRangeM(speedMps: Float?): Double {
    val s = (speedMps ?: 0f).coerceAtLeast(0f)
    // E.g. 20 m/s gives 1800 m; below about 6.7 m/s the 600 m floor applies.
    return (s * 90.0).coerceIn(600.0, 5000.0)
  }
}
