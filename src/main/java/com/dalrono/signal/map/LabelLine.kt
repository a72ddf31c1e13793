/*
 * Keeps a labelled polyline's flat x,y coordinates with running distances along it, so its total
 * length needs no re-summing.
 */
package com.dalrono.signal.map

import kotlin.math.hypot

/** A labelled polyline with cumulative segment lengths, computed once. */
internal class LabelLine(val kind: Int, val name: String, val text: String,
                         val pts: DoubleArray, val box: WorldBox) {
    /**
     * cum[i] is the distance from the first point to point i; e.g. points (0,0),(3,4),(3,10) give
     * 0, 5, 11.
     */
    val cum: DoubleArray = DoubleArray(pts.size / 2).also { c ->
        for (i in 1 until c.size) c[i] = c[i - 1] +
            hypot(pts[i * 2] - pts[i * 2 - 2], pts[i * 2 + 1] - pts[i * 2 - 1])
    }
    /**
     * Needs at least one point, since last() throws on an empty cum.
     */
    val len: Double get() = cum.last()
}
