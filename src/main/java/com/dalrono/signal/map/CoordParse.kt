package com.dalrono.signal.map

sealed interface CoordParse {
    data class Ok(val lat: Double, val lon: Double) : CoordParse
    /**
     * Holds a user-facing message explaining why the input was rejected.
     */
    data class Invalid(val reason: String) : CoordParse
    /** Not looking like an attempted coordinate at all. */
    data object NotCoordinates : CoordParse
}
