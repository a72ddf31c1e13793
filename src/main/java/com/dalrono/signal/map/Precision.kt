/*
 * Enumerates kinds of location precision, each paired with a human-readable label telling where
 * the resolved point came from.
 */
package com.dalrono.signal.map

enum class Precision(val label: String) {
    COORDINATES("Coordinates you entered"),
    ADDRESS("Mapped address point (OpenStreetMap)"),
    NEARBY_ADDRESS("Nearby mapped address on the same street (not the number you typed)"),
    INTERSECTION("Intersection of two streets in the offline map"),
    STREET("Somewhere on this street, not a specific address"),
    PLACE("Place center (approximate)"),
}
