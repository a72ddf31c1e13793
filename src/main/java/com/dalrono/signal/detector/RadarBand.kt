package com.dalrono.signal.detector

/**
 * Electromagnetic radar bands, with the frequency ranges that a separate Bluetooth radar detector
 * reports. EzRadar uses this only to describe what such a detector reported; it has no receiver.
 */
enum class RadarBand(val label: String, val range: String, val note: String) {
    X(
        "X band", "10.500–10.550 GHz (typ. 10.525 GHz)",
        "Oldest police radar band; rare in most US cities now. Automatic doors and some traffic sensors also use X.",
    ),
    K(
        "K band", "24.050–24.250 GHz (typ. 24.125–24.150 GHz)",
        "Common police band. Many cars' blind-spot and adaptive-cruise sensors also transmit near 24 GHz, so K alerts are often false.",
    ),
    KA(
        "Ka band", "33.4–36.0 GHz (US police mostly 33.8, 34.7, 35.5 GHz)",
        "Most common modern police radar band; also used by photo-radar systems.",
    ),
    KU(
        "Ku band", "13.40–13.50 GHz",
        "Used by some photo-radar in Europe; not a US police band. Reported only if a detector shows it.",
    ),
    LASER(
        "Laser (lidar)", "~904–905 nm near-infrared",
        "Light pulses, not radio. Lidar is aimed at one car, so by the time a detector alerts the reading is usually taken.",
    ),
    UNKNOWN(
        "Unknown band", "—",
        "The detector reported an alert without a band EzRadar recognises.",
    );

    companion object {
        /** The real bands, in declaration order; UNKNOWN has no band data to list. */
        val ALL: List<RadarBand> = entries.filter { it != UNKNOWN }

        /** Best-effort band from a MHz figure reported by a detector, with tolerance around the
         *  band edges for a slightly-off reported value; null for a missing or zero value. */
        fun fromFrequencyMHz(mhz: Int?): RadarBand? = when {
            // A zero is treated as no reading, not as an unknown band.
            mhz == null || mhz == 0 -> null
            // The ranges are wider than the labels: 10400 still gives X though the label starts at
            // 10500, and 34700 gives KA.
            mhz in 10400..10600 -> X
            mhz in 13350..13550 -> KU
            mhz in 23900..24300 -> K
            mhz in 33300..36100 -> KA
            else -> UNKNOWN
        }
    }
}
