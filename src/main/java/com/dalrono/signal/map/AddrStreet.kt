package com.dalrono.signal.map

/** A street with all its geocoded house-number points, plus its normalised name
 *  (computed once at decode). */
class AddrStreet(val name: String, val norm: String, val points: List<AddrPoint>)
