package com.dalrono.signal.map

/**
 * Installed coverage region: California only.
 *
 * The bounding box is a cheap pre-filter; anything that passes it is then
 * decided by the outline in [CaOutline].
 */
object Coverage {
    /**
     * Bounding box in degrees, edges inclusive in contains(); the outline decides for points
     * inside the box.
     */
    const val LAT0 = 32.45
    const val LAT1 = 42.05
    const val LON0 = -124.55
    const val LON1 = -114.05
    const val DESCRIPTION = "California only"

    /**
     * Is this a coordinate inside the covered region?
     *
     * A point must lie inside the bounding box and inside the outline.
     */
    fun contains(lat: Double, lon: Double): Boolean =
        lat in LAT0..LAT1 && lon in LON0..LON1 && CaOutline.contains(lat, lon)
}
