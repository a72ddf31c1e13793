/*
 * Returns the initial great-circle bearing between two coordinates, using the atan2 form of the
 * spherical formula.
 */
package com.dalrono.signal.map

import com.dalrono.signal.ui.CompassMath
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/** Initial great-circle bearing from (aLat,aLon) to (bLat,bLon), degrees 0..360. */
fun bearingTo(aLat: Double, aLon: Double, bLat: Double, bLon: Double): Float {
    val la = Math.toRadians(aLat); val lb = Math.toRadians(bLat)
    val dl = Math.toRadians(bLon - aLon)
    val y = sin(dl) * cos(lb)
    val x = cos(la) * sin(lb) - sin(la) * cos(lb) * cos(dl)
    // atan2 yields -180..180 degrees; normalize maps it into compass range.
    return CompassMath.normalize(Math.toDegrees(atan2(y, x)).toFloat())
}
