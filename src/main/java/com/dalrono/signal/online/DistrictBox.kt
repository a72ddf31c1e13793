/*
 * Holds a district's lat/lon bounding box and tests overlap with a query box.
 */
package com.dalrono.signal.online

data class DistrictBox(
    val district: Int,
    val minLat: Double,
    val maxLat: Double,
    val minLon: Double,
    val maxLon: Double,
) {
    /**
     * Inclusive, so boxes sharing only an edge intersect.
     */
    fun intersects(minLa: Double, maxLa: Double, minLo: Double, maxLo: Double) =
        minLa <= maxLat && maxLa >= minLat && minLo <= maxLon && maxLo >= minLon
}
