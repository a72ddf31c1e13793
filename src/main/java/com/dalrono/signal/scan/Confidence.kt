package com.dalrono.signal.scan

/** Evidence-based confidence in our IDENTIFICATION. */
enum class Confidence(val label: String) {
    /**
     * Ordered strongest to weakest; reordering entries changes their ordinals and compareTo.
     */
    HIGH("High"),
    MEDIUM("Medium"),
    LOW("Low"),
    NONE("None")
}
