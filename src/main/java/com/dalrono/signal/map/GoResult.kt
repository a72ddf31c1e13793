package com.dalrono.signal.map

/** The answer of an offline go-to search. */
sealed interface GoResult {
    /** Matches, best first; [hint] is shown above them when not empty. */
    data class Found(val targets: List<GoTarget>, val hint: String = "") : GoResult
    data class NotFound(val message: String) : GoResult
    /** The query reads as coordinates but they can't be used. */
    data class BadCoordinates(val reason: String) : GoResult
}
