package com.dalrono.signal.map

/** A coarse outline of California (mainland, about 60 vertices), for [Coverage]. */
object CaOutline {
    /** Closed ring of WGS84 lon,lat pairs: the Oregon line, the Nevada line, the Colorado
     *  River, the Mexican border, then the coast north. */
    val ring: DoubleArray = doubleArrayOf(
        -124.21, 42.00, -120.00, 42.00, -120.00, 39.00, -114.63, 35.00,
        -114.57, 34.83, -114.13, 34.30, -114.43, 34.08, -114.53, 33.60,
        -114.50, 33.03, -114.72, 32.72, -117.12, 32.53, -117.25, 32.67,
        -117.26, 33.00, -117.40, 33.21, -117.70, 33.46, -117.93, 33.60,
        -118.12, 33.74, -118.27, 33.70, -118.42, 33.74, -118.41, 33.88,
        -118.53, 34.03, -118.81, 34.00, -119.10, 34.09, -119.30, 34.27,
        -119.70, 34.39, -120.47, 34.44, -120.65, 34.57, -120.64, 34.90,
        -120.64, 35.14, -120.90, 35.45, -121.28, 35.66, -121.50, 36.00,
        -121.90, 36.31, -121.97, 36.58, -121.80, 36.80, -122.03, 36.95,
        -122.40, 37.20, -122.52, 37.52, -122.52, 37.78, -122.80, 37.90,
        -123.02, 38.00, -123.07, 38.30, -123.74, 38.95, -123.82, 39.45,
        -123.85, 39.85, -124.41, 40.44, -124.18, 40.80, -124.12, 41.05,
        -124.20, 41.75, -124.21, 42.00,
    )

    /** Even-odd ray test against [ring]. */
    fun contains(lat: Double, lon: Double): Boolean {
        var inside = false
        var j = ring.size - 2
        for (i in 0 until ring.size step 2) {
            val xi = ring[i]; val yi = ring[i + 1]; val xj = ring[j]; val yj = ring[j + 1]
            if ((yi > lat) != (yj > lat) && lon < (xj - xi) * (lat - yi) / (yj - yi) + xi) inside = !inside
            j = i
        }
        return inside
    }
}
