package com.dalrono.signal.map

import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/** Great-circle distance in metres (haversine). */
fun metersBetween(aLat: Double, aLon: Double, bLat: Double, bLon: Double): Double {
    // Mean Earth radius in metres; with it one degree of latitude comes to about 111,195 m.
    val r = 6_371_008.8
    val p1 = Math.toRadians(aLat); val p2 = Math.toRadians(bLat)
    val dLat = p2 - p1; val dLon = Math.toRadians(bLon - aLon)
    val h = sin(dLat / 2).let { it * it } + cos(p1) * cos(p2) * sin(dLon / 2).let { it * it }
    return 2 * r * atan2(sqrt(h), sqrt(1 - h))
}

/** Pixel radius of a fix's accuracy circle at the current view. */
fun accuracyRadiusPx(v: Viewport, lat: Double, accuracyM: Float): Float {
    // Share of the circumference at this latitude, scaled to the view.
    return (accuracyM / (cos(lat * PI / 180.0) * 40_075_016.686) * v.scale).toFloat()
}

/** Heading to draw, or null to show no direction cone. */
fun courseOf(f: Fix): Float? {
    val b = f.bearingDeg ?: return null
    val speed = f.speedMps ?: return null
    if (speed < LocPolicy.COURSE_MIN_SPEED_MPS) return null
    // A fix with no accuracy is treated as the worst accuracy, so it never gets a cone.
    if ((f.accuracyM ?: Float.MAX_VALUE) > LocPolicy.COURSE_MAX_ACCURACY_M) return null
    // A missing bearing accuracy passes; only a reported value can reject the heading.
    if (f.bearingAccDeg != null && f.bearingAccDeg > LocPolicy.COURSE_MAX_BEARING_ACC_DEG) return null
    return b
}
