package com.dalrono.signal.detector

/** One alert row from the detector's alert table. */
data class EspAlert(
    val index: Int,
    val count: Int,
    val freqMHz: Int,
    val front: Int,
    val rear: Int,
    val band: RadarBand,
    val direction: Direction?,
    val priority: Boolean,
    val junk: Boolean,
    val photoType: Int,
)
