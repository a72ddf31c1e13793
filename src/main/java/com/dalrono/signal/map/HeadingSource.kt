package com.dalrono.signal.map

/** Where the displayed heading comes from. */
enum class HeadingSource(val label: String) {
    /**
     * Labels are display text for the active source.
     */
    GPS_COURSE("GPS course (moving)"),
    COMPASS("Compass (stationary/slow)"),
    HELD("Last GPS course (held)"),
    NONE("No heading: north up"),
}
