package com.dalrono.signal.intel

/**
 * Following-detection thresholds: at least [minPlaces] places, at least [minSpreadM]
 * metres apart, over at least [minMinutes] minutes.
 */
data class FollowPrefs(
    val enabled: Boolean = true,
    val minPlaces: Int = DEFAULT_PLACES,
    val minSpreadM: Int = DEFAULT_SPREAD_M,
    val minMinutes: Int = DEFAULT_MINUTES
) {
    /** Coerce each threshold into its allowed range. */
    fun clamped() = copy(
        minPlaces = minPlaces.coerceIn(
            PLACES_RANGE
        ),
        minSpreadM = minSpreadM.coerceIn(
            SPREAD_RANGE
        ),
        minMinutes = minMinutes.coerceIn(
            MINUTES_RANGE
        )
    )

    /**
     * Defaults read "3+ places ≥ 500 m apart over 10+ min"; fields appear as stored, not clamped.
     */
    val summary: String
        get() = "$minPlaces+ places ≥ $minSpreadM m apart over $minMinutes+ min"

    companion object {
        const val DEFAULT_PLACES = 3
        const val DEFAULT_SPREAD_M = 500
        const val DEFAULT_MINUTES = 10
        val PLACES_RANGE = 2..8
        val SPREAD_RANGE = 200..5000
        val MINUTES_RANGE = 5..180
        /**
         * Every choice lies inside its range and includes the default, so clamped() leaves a
         * picked value unchanged.
         */
        val PLACE_CHOICES = listOf(2, 3, 4, 5)
        val SPREAD_CHOICES = listOf(300, 500, 1000, 2000)
        val MINUTE_CHOICES = listOf(5, 10, 20, 30, 60)
    }
}
