package com.dalrono.signal.map

/** A radar item mapped into the forward view: distance + where it sits relative to
 *  the nose. */
data class AheadItem<T>(val item: T, val distanceM: Double, val relDeg: Float) {
    /** Human side label from the relative bearing. */
    val side: String get() = when {
        // The band ±12° counts as straight ahead, and exactly ±12° stays "ahead".
        relDeg < -12f -> "ahead-left"
        relDeg > 12f -> "ahead-right"
        else -> "ahead"
    }
}
