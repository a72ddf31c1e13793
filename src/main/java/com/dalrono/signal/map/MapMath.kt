/*
 * Defines fixed longitude/latitude boxes for regions and picks the one that bounds map panning.
 * The PanFocus overload of trafficPanBox turns the focus into two booleans and hands off to the
 * boolean overload.
 */
package com.dalrono.signal.map

import com.dalrono.signal.online.GeoBox

/**
 * Each box is given as min longitude, min latitude, max longitude, max latitude, the same argument
 * order geoBoxWorld uses.
 */
val LA_CITY_BOX: WorldBox = WorldBox.ofLonLat(-118.670, 33.700, -118.15, 34.34)
val LA_DETAIL_BOX: WorldBox = WorldBox.ofLonLat(-118.75, 33.69, -118.10, 34.40)
val CA_BOX: WorldBox = WorldBox.ofLonLat(-124.55, 32.45, -114.05, 42.05)
/** Base map box: California. */
val BASEMAP_BOX: WorldBox = CA_BOX
val WEST_PAN_BOX: WorldBox = WorldBox.ofLonLat(-124.9, 32.45, -110.95, 49.1)
val EAST_PAN_BOX: WorldBox = WorldBox.ofLonLat(-80.0, 40.4, -71.7, 45.15)
val MIDWEST_PAN_BOX: WorldBox = WorldBox.ofLonLat(-97.4, 43.35, -89.3, 49.5)
val NATIONAL_PAN_BOX: WorldBox = WorldBox.ofLonLat(-180.0, 15.0, -60.0, 72.0)
/** Lower-48 envelope. */
val LOWER48_BOX: WorldBox = WorldBox.ofLonLat(-125.0, 24.4, -66.9, 49.4)
val US_PAN_BOX: WorldBox =
    WorldBox.ofLonLat(-126.0, 24.0, -66.0, 50.0)

/** Any enabled region widens panning to the US box; the focus flags don't change the result. */
fun trafficPanBox(
    west: Boolean,
    east: Boolean,
    focusEast: Boolean = false,
    midwest: Boolean = false,
    focusMidwest: Boolean = false,
): WorldBox = when {
    // For example, west=false, east=false, midwest=true gives US_PAN_BOX. Only when all three are
    // false does it fall back to the California base box.
    west || east || midwest -> US_PAN_BOX
    else -> BASEMAP_BOX
}

fun geoBoxWorld(b: GeoBox): WorldBox =
    WorldBox.ofLonLat(b.minLon, b.minLat, b.maxLon, b.maxLat)

/**
 * The delegate ignores focus, so two calls that differ only in PanFocus return the same box.
 */
fun trafficPanBox(
    west: Boolean,
    east: Boolean,
    midwest: Boolean,
    focus: PanFocus,
): WorldBox =
    trafficPanBox(
        west = west,
        east = east,
        focusEast = focus == PanFocus.EAST,
        midwest = midwest,
        focusMidwest = focus == PanFocus.MIDWEST,
    )
