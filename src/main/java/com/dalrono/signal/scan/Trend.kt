package com.dalrono.signal.scan

/** Signal trend direction with a display label. */
enum class Trend(val label: String) {
    STRONGER("getting stronger"),
    WEAKER("getting weaker"),
    STEADY("steady"),
    /**
     * Used when there are too few samples to judge a direction.
     */
    UNKNOWN("not enough samples"),
}
