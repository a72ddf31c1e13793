package com.dalrono.signal.intel

/** One location fix. */
data class Fix(val lat: Double, val lon: Double, val accuracyM: Float, val ts: Long)
