/*
 * Tests lat/lon boxes for overlap and point membership; edges count as inside.
 */
package com.dalrono.signal.online

/**
 * Axis-aligned latitude/longitude bounding box (bounds inclusive).
 */
data class GeoBox(
    val minLat: Double,
    val maxLat: Double,
    val minLon: Double,
    val maxLon: Double
) {
    /**
     * Boxes sharing only an edge still intersect.
     */
    fun intersects(o: GeoBox): Boolean =
        minLat <= o.maxLat && maxLat >= o.minLat &&
            minLon <= o.maxLon && maxLon >= o.minLon

    fun contains(lat: Double, lon: Double): Boolean =
        lat in minLat..maxLat && lon in minLon..maxLon
}
