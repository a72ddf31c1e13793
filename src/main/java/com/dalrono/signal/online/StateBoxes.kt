package com.dalrono.signal.online

/** Coverage boxes per state or region. */
internal object StateBoxes {
    val OREGON = GeoBox(south = 41.85, north = 46.40, west = -124.80, east = -116.35)
    val WASHINGTON = GeoBox(south = 45.45, north = 49.10, west = -124.90, east = -116.80)
    val IDAHO = GeoBox(south = 41.90, north = 49.10, west = -117.35, east = -110.95)
    /**
     * WEST encloses the OREGON, WASHINGTON and IDAHO boxes, sharing IDAHO's north and east edges.
     */
    val WEST = GeoBox(south = 32.45, north = 49.10, west = -124.90, east = -110.95)

    val CONNECTICUT = GeoBox(south = 40.90, north = 42.15, west = -73.80, east = -71.70)
    val NEW_YORK = GeoBox(south = 40.40, north = 45.15, west = -80.00, east = -71.70)

    /** Sub-views that together cover New York. */
    val NEW_YORK_VIEWS =
        listOf(
            GeoBox(south = 41.00, north = 45.15, west = -80.00, east = -73.82),
            GeoBox(south = 42.15, north = 45.15, west = -73.82, east = -73.20),
            GeoBox(south = 40.40, north = 41.18, west = -74.35, east = -71.70),
        )
    val MINNESOTA = GeoBox(south = 43.35, north = 49.50, west = -97.40, east = -89.30)

    /**
     * EAST uses the same bounds as NEW_YORK, which already enclose CONNECTICUT. MINNESOTA lies
     * outside it.
     */
    val EAST = GeoBox(south = 40.40, north = 45.15, west = -80.00, east = -71.70)
}
