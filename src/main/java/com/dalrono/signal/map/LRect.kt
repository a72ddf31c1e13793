package com.dalrono.signal.map

/** A label collision box. */
internal class LRect(val l: Float, val t: Float, val r: Float, val b: Float) {
    /**
     * Strict comparisons, so boxes that only share an edge do not collide.
     */
    fun intersects(o: LRect) = l < o.r && o.l < r && t < o.b && o.t < b
}
