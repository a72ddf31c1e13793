/*
 * Bundles the current place with baseline and new or missing device counts, and derives a one-line
 * summary from them.
 */
package com.dalrono.signal.intel

import com.dalrono.signal.data.PlaceEntity

data class PlaceStatus(
    val place: PlaceEntity?,
    val learned: Boolean,
    val anchorsHere: Int,
    val baselineSize: Int,       // devices usually heard at this place
    val newHere: Int,
    val newRandomHere: Int,
    val missing: List<String>,
    val usingCell: Boolean,
) {
    /**
     * Branches are tried in order, so the null check smart-casts place for the later ones; dwellMs
     * / 60_000 truncates, so 119,999 ms reads as 1 min.
     */
    val summary: String get() = when {
        place == null -> "No place yet: needs 3+ fixed Wi-Fi access points or a coarse location fix."
        !learned -> "Learning this place (visit ${place.visits}, " +
            "${place.dwellMs / 60_000} min so far). Flags start after 60 min or 3 visits."
        else -> "Baseline learned: $baselineSize devices usually heard here · ${place.visits} visits."
    }
}
