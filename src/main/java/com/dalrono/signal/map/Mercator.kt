/*
 * Converts longitude and latitude to map coordinates and back; lon and lat invert x and y within
 * the clamped latitude range.
 */
package com.dalrono.signal.map

import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.tan
import kotlin.ranges.coerceIn

/** Web-Mercator world coordinates in [0,1]: x = (lon+180)/360, y from latitude. */
internal object Mercator {
    fun x(lon: Double): Double = (lon + 180.0) / 360.0
    fun y(lat: Double): Double {
        // Clamping keeps tan finite near the poles, so y stays close to [0,1]; latitude 0 gives y
        // = 0.5.
        val clamped = lat.coerceIn(-85.0511, 85.0511)
        val rad = clamped * PI / 180.0
        return (1.0 - ln(tan(rad / 2 + PI / 4)) / PI) / 2.0
    }

    fun lon(x: Double): Double = x * 360.0 - 180.0
    fun lat(y: Double): Double = (2.0 * atan(exp((1.0 - y * 2.0) * PI)) - PI / 2) * 180.0 / PI
}
