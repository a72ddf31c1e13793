package com.dalrono.signal.map

// California's neighbours, coarsely, plus their main cities, used as map context.
// The rings are drawn as strokes only.
object WestOutlines {

    /** Labelled region rings, WGS84 lon,lat pairs (closed). */
    val states: List<Pair<String, List<DoubleArray>>> = listOf(
        "California" to listOf(CaOutline.ring),
        "Oregon" to listOf(doubleArrayOf(
            -124.21, 42.00, -117.03, 42.00, -116.92, 45.99, -119.00, 45.93,
            -121.20, 45.60, -122.76, 45.65, -123.95, 46.26, -124.07, 44.60,
            -124.21, 42.00,
        )),
        "Washington" to listOf(doubleArrayOf(
            -123.95, 46.26, -122.76, 45.65, -121.20, 45.60, -119.00, 45.93,
            -116.92, 45.99, -117.04, 49.00, -123.32, 49.00, -124.72, 48.38,
            -124.07, 46.86, -123.95, 46.26,
        )),
        "Nevada" to listOf(doubleArrayOf(
            -120.00, 42.00, -114.04, 42.00, -114.04, 36.19, -114.63, 35.00,
            -120.00, 39.00, -120.00, 42.00,
        )),
        "Idaho" to listOf(doubleArrayOf(
            -117.03, 42.00, -111.05, 42.00, -111.05, 44.48, -112.83, 44.36,
            -114.37, 45.86, -116.05, 47.98, -116.05, 49.00, -117.04, 49.00,
            -116.92, 45.99, -117.03, 42.00,
        )),
        "Arizona" to listOf(doubleArrayOf(
            -114.04, 36.19, -114.04, 37.00, -109.05, 37.00, -109.05, 31.33,
            -111.07, 31.33, -114.82, 32.49, -114.72, 32.72, -114.50, 33.03,
            -114.53, 33.60, -114.43, 34.08, -114.13, 34.30, -114.57, 34.83,
            -114.63, 35.00, -114.04, 36.19,
        )),
    )

    /** Anchor cities, (name, lat, lon). */
    val cities: List<Triple<String, Double, Double>> = listOf(
        Triple("Portland", 45.5152, -122.6784),
        Triple("Seattle", 47.6062, -122.3321),
        Triple("Reno", 39.5296, -119.8138),
        Triple("Las Vegas", 36.1699, -115.1398),
        Triple("Boise", 43.6150, -116.2023),
        Triple("Phoenix", 33.4484, -112.0740),
    )
}
