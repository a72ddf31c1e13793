package com.dalrono.signal.ui

import com.dalrono.signal.scan.DeviceView
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

/**
 * The Radar's geometry, pure and Android-free:
 *   - radius: signal strength → distance from the centre (stronger = closer);
 *   - angle: a STABLE per-identifier hash — the angle is pure eye-candy and
 *     deliberately NOT a direction;
 *   - nearest-blip: if you tap the radar, hand back the device you meant
 *     (screen-resolved) — and know when two are too close to call, so the UI
 *     can ask instead of opening the wrong card.
 */
object RadarGeometry {

    /** Fraction of the radar radius the outermost blips may use. */
    const val BLIP_SPAN = 0.96f

    /**
     * RSSI [-dBm] → relative distance 0.06..1 (stronger = nearer the centre;
     * ≈ -30 dBm and stronger clamp to the innermost radius, ≈ -100 dBm to the rim).
     */
    fun rssiToRadius(rssi: Int): Float =
        ((-rssi - 30) / 70f).coerceIn(0.06f, 1f)

    /** Stable pseudo-angle 0..360° from the identifier (polynomial string hash). */
    fun angleFor(key: String): Float {
        // Long arithmetic wraps silently on overflow, so h can end up negative; the angle only has
        // to be the same for the same key.
        var h = 1125899906842597L
        for (c in key) { h = h * 31 + c.code }
        // ushr 7 clears the sign bit, so m is always 0..3599 and the angle 0..359.9° in 0.1°
        // steps.
        val m = ((h ushr 7) % 3600L)
        return m / 10f
    }

    /** One placed blip: pixel position + where it sits in the sweep. */
    data class Placed(val v: DeviceView, val x: Float, val y: Float, val angle: Float)

    /** Lay every live device out as a blip inside a width×height radar box at centre (width/2, height/2). */
    fun place(devices: List<DeviceView>, width: Float, height: Float): List<Placed> {
        val cx = width / 2f
        val cy = height / 2f
        /**
         * The shorter side bounds the disc, so blips stay inside a non-square box.
         */
        val maxR = minOf(width, height) / 2f
        return devices.map { v ->
            val angle = angleFor(v.d.key)
            // For example, -65 dBm with maxR 500 gives 0.5 × 500 × 0.96 = 240 px from the centre.
            val r = rssiToRadius(v.d.lastRssi) * maxR * BLIP_SPAN
            val rad = (PI.toFloat() * angle / 180f).toDouble()
            Placed(v, cos(rad).toFloat() * r + cx, r * sin(rad).toFloat() + cy, angle)
        }
    }

    /**
     * Every blip within [slopPx] of a tap, nearest first, paired with its
     * distance from the tap.
     */
    fun hits(placed: List<Placed>, x: Float, y: Float, slopPx: Float): List<Pair<Placed, Float>> =
        placed.map { it to hypot((it.x - x).toDouble(), (it.y - y).toDouble()).toFloat() }
            .filter { it.second <= slopPx }
            .sortedBy { it.second }

    /**
     * Resolve a radar tap into a decision — never a guess:
     *  - [Tap.None]   no blip within the slop.
     *  - [Tap.One]    one blip hit, or the runner-up is ≥ [decisivePx] further
     *                 away → open it.
     *  - [Tap.Choose] two+ near-equidistant blips → the caller asks which one.
     *                 [maxChoices] caps how many we offer.
     */
    sealed interface Tap {
        data class One(val v: DeviceView) : Tap
        data class Choose(val options: List<DeviceView>) : Tap   // nearest first
        data object None : Tap
    }

    fun resolve(
        placed: List<Placed>, x: Float, y: Float, slopPx: Float,
        decisivePx: Float, maxChoices: Int = 8,
    ): Tap {
        val hits = hits(placed, x, y, slopPx)
        return when {
            // The size checks must come first, because hits[1] is read only once two hits exist.
            hits.isEmpty() -> Tap.None
            hits.size == 1 -> Tap.One(hits[0].first.v)
            // Hits are sorted ascending, so this gap is never negative. For example, hits at 10
            // and 30 px with decisivePx 15 open the nearer one.
            hits[1].second - hits[0].second >= decisivePx -> Tap.One(hits[0].first.v)
            else -> Tap.Choose(hits.take(maxChoices).map { it.first.v })
        }
    }
}

fun rssiToRadius(rssi: Int): Float = RadarGeometry.rssiToRadius(rssi)
