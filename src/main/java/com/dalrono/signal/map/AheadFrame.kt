package com.dalrono.signal.map

import kotlin.math.cos
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * The map rotated to the compass heading so the direction you face points UP.
 */
data class AheadFrame(
    val w: Float,
    val h: Float,
    val headingDeg: Float,
    /** Player's vertical position as a fraction of the height, from the TOP. */
    val anchorY: Float = AheadPolicy.ANCHOR_Y,
    /** Player's horizontal position as a fraction of the width, from the LEFT. */
    val anchorX: Float = 0.50f,
) {
    val ax: Float get() = w * anchorX
    val ay: Float get() = h * anchorY

    /**
     * Offscreen texture side: twice the distance from the anchor to the farthest
     * screen corner plus a pixel each side, so the screen stays covered at any rotation.
     */
    val coverSide: Float get() =
        2f * sqrt(max(ax, w - ax).pow(2) + max(ay, h - ay).pow(2)) + 2f

    /** Point (mx,my) in the coverSide² texture → Canvas screen coords. */
    fun toScreen(mx: Float, my: Float): Pair<Float, Float> {
        // The anchor sits at the texture's center; rotate around it, then place it at (ax, ay).
        val center = coverSide / 2f
        val lx = mx - center; val ly = my - center
        // Rotating by -heading brings the heading direction to screen up.
        val r = Math.toRadians(-headingDeg.toDouble())
        val cs = cos(r).toFloat(); val sn = sin(r).toFloat()
        return (ax + lx * cs - ly * sn) to (ay + lx * sn + ly * cs)
    }

    /** Screen-space drag → the same vector in unrotated map space. */
    fun screenDeltaToMap(dx: Float, dy: Float): Pair<Float, Float> {
        // Uses +heading, the inverse of toScreen's rotation, so a drag turns back into unrotated
        // map space.
        val r = Math.toRadians(headingDeg.toDouble())
        val c = cos(r).toFloat(); val s = sin(r).toFloat()
        return (dx * c - dy * s) to (dx * s + dy * c)
    }

    companion object {
        /**
         * Wide (landscape) frames pull the player right and down; others keep the
         * default anchor.
         */
        fun forSize(w: Float, h: Float, headingDeg: Float): AheadFrame =
            if (w > h * 1.25f) AheadFrame(w, h, headingDeg, anchorY = 0.76f, anchorX = 0.66f)
            else AheadFrame(w, h, headingDeg)
    }
}
