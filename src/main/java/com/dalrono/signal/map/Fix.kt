package com.dalrono.signal.map

/** A geographic location fix. */
data class Fix(
    val lat: Double,
    val lon: Double,
    /** Horizontal accuracy in metres; null if not reported. */
    val accuracyM: Float?,
    val elapsedNanos: Long,
    /** The provider that produced the fix. */
    val provider: String,
    val bearingDeg: Float? = null,
    val speedMps: Float? = null,
    val bearingAccDeg: Float? = null,
    // true when this fix came from a mock provider.
    val mock: Boolean = false
)
