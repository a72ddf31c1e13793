package com.dalrono.signal.map

/** A place the map can be moved to, with how exact it is; [zoom] overrides the default zoom. */
data class GoTarget(
    val lat: Double,
    val lon: Double,
    val title: String,
    val precision: Precision,
    val subtitle: String = "",
    val zoom: Double? = null,
)
