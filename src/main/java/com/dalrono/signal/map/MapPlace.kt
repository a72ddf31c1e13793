package com.dalrono.signal.map

/** A place label of the basemap; [kind] is one of the MapKind PLACE_* tiers. */
class MapPlace(val kind: Int, val name: String, val lon: Double, val lat: Double) {
    val x: Double = Mercator.x(lon)
    val y: Double = Mercator.y(lat)
}
