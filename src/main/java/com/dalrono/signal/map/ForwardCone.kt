package com.dalrono.signal.map

import com.dalrono.signal.ui.CompassMath
import kotlin.math.abs
import kotlin.math.cos

// Forward sector: the nearest items ahead of a heading.
object ForwardCone {

    /**
     * The up-to-[max] nearest items whose bearing from (lat,lon) is within
     * [halfDeg] of [headingDeg], within [rangeM] and at least 1 m away,
     * sorted by distance.
     */
    fun <T> filter(
        items: List<T>,
        latOf: (T) -> Double?,
        lonOf: (T) -> Double?,
        lat: Double,
        lon: Double,
        headingDeg: Float,
        rangeM: Double,
        halfDeg: Float = AheadPolicy.CONE_HALF_DEG,
        max: Int = AheadPolicy.MAX_LIST
    ): List<AheadItem<T>> {
        // Bounding box in degrees for a quick pre-filter.
        val dLat = rangeM / 111_000.0
        // Longitude degrees shrink with cos(lat), floored at 0.1 so the box stays finite near the
        // poles. At lat 41, 1000 m is about 0.0119° lon versus 0.0090° lat.
        val dLon = rangeM / (111_000.0 * cos(Math.toRadians(lat)).coerceAtLeast(0.1))
        val hits = ArrayList<AheadItem<T>>()
        for (it in items) {
            val la = latOf(it) ?: continue
            val lo = lonOf(it) ?: continue
            if (abs(la - lat) > dLat || abs(lo - lon) > dLon) continue
            val d = metersBetween(lat, lon, la, lo)
            // Under 1 m the bearing to the item is too unreliable to test against the cone.
            if (d > rangeM || d < 1.0) continue
            val delta = CompassMath.shortestDelta(headingDeg, bearingTo(lat, lon, la, lo))
            if (abs(delta) <= halfDeg) hits.add(AheadItem(it, d, delta))
        }
        hits.sortBy { it.distanceM }
        // subList is a view of hits, so toList copies it.
        return if (hits.size > max) hits.subList(0, max).toList() else hits
    }
}
