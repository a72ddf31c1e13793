package com.dalrono.signal.intel

/**
 * One raw sighting: a device heard at a known location fix.
 */
data class FollowSighting(
    val ts: Long,
    val lat: Double,
    val lon: Double,
    val accuracyM: Float,
    val rssi: Int,
    val nearOwner: Boolean,
)
