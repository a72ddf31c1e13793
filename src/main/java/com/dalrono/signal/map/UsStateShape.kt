package com.dalrono.signal.map

import kotlin.math.max
import kotlin.math.min

/** One U.S. state parsed from us_states.bin: abbr/name, the label anchor point,
 *  a fine boundary and a coarse one. Both are rings in world coordinates. */
class UsStateShape(
    val abbr: String,
    val name: String,
    val labelLon: Double,
    val labelLat: Double,
    val fine: List<DoubleArray>,
    val coarse: List<DoubleArray>
) {
    /** World-coordinate bounding box across all fine rings. */
    val box: WorldBox = run {
        // Starts inverted so the first point sets every edge; this holds only for coordinates
        // within 0..1. With no points the box stays inverted at (1,1,0,0).
        var x0 = 1.0; var y0 = 1.0; var x1 = 0.0; var y1 = 0.0
        for (ring in fine) {
            var i = 0
            // A trailing odd value without a partner is ignored.
            while (i + 1 < ring.size) {
                val wx = ring[i]; val wy = ring[i + 1]
                x0 = min(x0, wx)
                x1 = max(x1, wx)
                y0 = min(y0, wy)
                y1 = max(y1, wy)
                i += 2
            }
        }
        WorldBox(x0, y0, x1, y1)
    }
}
