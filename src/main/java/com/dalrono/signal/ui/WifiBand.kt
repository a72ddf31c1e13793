package com.dalrono.signal.ui

/**
 * Wi-Fi band bucketing by frequency (MHz). One band per frequency:
 * 6 GHz (5925–7125) is disjoint from 5 GHz (4900–5900). OTHER covers
 * everything outside the three ranges.
 */
enum class WifiBand(val label: String) {
    /**
     * Declaration order sets band order in describe() and channelCounts().
     */
    B24("2.4 GHz"), B5("5 GHz"), B6("6 GHz"), OTHER("other");

    companion object {
        /**
         * Ranges are inclusive; 5910 sits in the gap and gives OTHER.
         */
        fun of(freq: Int): WifiBand = when {
            freq in 2400..2500 -> B24
            freq in 4900..5900 -> B5
            freq in 5925..7125 -> B6
            else -> OTHER
        }
    }
}
