package com.dalrono.signal.intel

/** Place status, device flags and clusters taken together at one moment. */
data class IntelSnapshot(
    val at: Long = 0,
    val place: PlaceStatus? = null,
    val flags: Map<String, List<DeviceFlag>> = emptyMap(),
    val clusters: List<com.dalrono.signal.intel.Cluster> = emptyList(),
    val placesCount: Int = 0,
)
