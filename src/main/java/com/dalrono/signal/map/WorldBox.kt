package com.dalrono.signal.map

/**
 * An axis-aligned box in Mercator world coordinates (see [Mercator]: x grows east, y grows
 * south, both in 0..1), with x0 <= x1 and y0 <= y1. Edges count as inside.
 */
data class WorldBox(val x0: Double, val y0: Double, val x1: Double, val y1: Double) {
    fun contains(x: Double, y: Double): Boolean = x in x0..x1 && y in y0..y1

    fun intersects(o: WorldBox): Boolean = x0 <= o.x1 && o.x0 <= x1 && y0 <= o.y1 && o.y0 <= y1

    companion object {
        /** The box of west lon, south lat, east lon, north lat; north becomes the smaller y. */
        fun ofLonLat(west: Double, south: Double, east: Double, north: Double): WorldBox =
            WorldBox(Mercator.x(west), Mercator.y(north), Mercator.x(east), Mercator.y(south))
    }
}
