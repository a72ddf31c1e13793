package com.dalrono.signal.map

// Place entry with the normalized name and alternate names precomputed;
// alternates that normalize to empty are dropped.
class GazEntry(val kind: Int, val name: String, val what: String,
               val county: String, val alt: List<String>, val rank: Int,
               val lon: Double, val lat: Double) {
    val norm = PlaceNorm.norm(name)
    /**
     * Built once per entry; altNorm can be shorter than alt, so their indices do not line up.
     */
    val altNorm = alt.map { PlaceNorm.norm(it) }.filter { it.isNotEmpty() }
}
