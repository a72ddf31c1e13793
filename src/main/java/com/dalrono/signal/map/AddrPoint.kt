package com.dalrono.signal.map

/** An address point: house number + its settlement (empty when none is stored).
 *  Coordinates are decoded back to degrees. */
class AddrPoint(val number: String, val city: String, val lon: Double, val lat: Double)
