/*
 * Fixed latitude and longitude boxes in degrees, with western longitudes negative, that StateFeeds
 * tests viewports against and uses to drop points that fall outside a feed's region.
 */
package com.dalrono.signal.online

/** Coverage boxes per state or region. */
internal object StateBoxes {
    val OREGON = GeoBox(minLat = 41.85, maxLat = 46.40, minLon = -124.80, maxLon = -116.35)
    val WASHINGTON = GeoBox(minLat = 45.45, maxLat = 49.10, minLon = -124.90, maxLon = -116.80)
    val IDAHO = GeoBox(minLat = 41.90, maxLat = 49.10, minLon = -117.35, maxLon = -110.95)
    /**
     * WEST runs from latitude 32.45 to 49.10 and spans the combined Oregon, Washington and Idaho
     * longitudes, -124.90 to -110.95.
     */
    val WEST = GeoBox(minLat = 32.45, maxLat = 49.10, minLon = -124.90, maxLon = -110.95)

    val CONNECTICUT = GeoBox(minLat = 40.90, maxLat = 42.15, minLon = -73.80, maxLon = -71.70)
    val NEW_YORK = GeoBox(minLat = 40.40, maxLat = 45.15, minLon = -80.00, maxLon = -71.70)

    /** Sub-views that together cover New York. */
    val NEW_YORK_VIEWS =
        listOf(
            GeoBox(minLat = 41.00, maxLat = 45.15, minLon = -80.00, maxLon = -73.82),
            GeoBox(minLat = 41.18, maxLat = 45.15, minLon = -73.82, maxLon = -73.20),
            GeoBox(minLat = 40.40, maxLat = 41.18, minLon = -74.35, maxLon = -71.70),
        )
    val MINNESOTA = GeoBox(minLat = 43.35, maxLat = 49.50, minLon = -97.40, maxLon = -89.30)

    /**
     * EAST has exactly the same bounds as NEW_YORK.
     */
    val EAST = GeoBox(minLat = 40.40, maxLat = 45.15, minLon = -80.00, maxLon = -71.70)
}
