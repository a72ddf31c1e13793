package com.dalrono.signal.ui

/** One render-ready sample. heading meaningless (0f) while status == UNAVAILABLE. */
data class CompassReading(
    val status: CompassStatus,
    val headingDeg: Float = 0f,
    val source: String = "",
) {
    /** Needle/readout is honest to show: either a clean OK or a flagged-accuracy LOW. */
    val showArrow: Boolean
        get() = status == CompassStatus.OK || status == CompassStatus.LOW_ACCURACY
}
