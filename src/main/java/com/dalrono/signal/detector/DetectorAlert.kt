package com.dalrono.signal.detector

import java.util.Locale

data class DetectorAlert(
    val band: RadarBand,
    val freqMHz: Int?,
    val direction: Direction?,
    val strength: Int?,
    val priority: Boolean,
    val photo: String? = null,
    /** True only for the test source. Surfaces on screen as a TEST label. */
    val simulated: Boolean = false,
) {
    /** e.g. "Ka 34.710 GHz, front · photo radar (Ka Intel)". */
    val bandText: String get() = buildString {
        // Laser gets a fixed name, and other bands drop the " band" suffix from their label.
        val name = if (band == RadarBand.LASER) "Laser" else band.label.removeSuffix(" band")
        append(name)
        // MHz shown as GHz to three places, e.g. 34710 gives " 34.710 GHz". Locale.US keeps the
        // decimal point on every device locale.
        if (freqMHz != null && freqMHz > 0) append(" %.3f GHz".format(Locale.US, freqMHz / 1000.0))
        if (direction != null) append(", ${direction.label}")
        if (photo != null) append(" · photo radar ($photo)")
    }
}
