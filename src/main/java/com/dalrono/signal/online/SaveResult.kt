package com.dalrono.signal.online

/** Outcome of a save: stored, or rejected with a reason. */
sealed interface SaveResult {
    data object Saved : SaveResult

    /**
     * Saved carries nothing; Invalid carries a readable reason for the rejection.
     */
    data class Invalid(val reason: String) : SaveResult
}
