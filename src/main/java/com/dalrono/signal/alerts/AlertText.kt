package com.dalrono.signal.alerts

import java.util.Locale

/**
 * User-facing strings for camera alerts. The noun and the precision text come from
 * [AlertCats]. Pure -> JVM-tested.
 */
object AlertText {
    /**
     * Below 1000 the distance rounds to 10 m: 347 gives "~350 m". 995 gives "~1000 m" because the
     * check precedes rounding. Locale.US keeps the '.' decimal: 1234 gives "~1.2 km".
     */
    fun distance(m: Double): String =
        if (m < 1000) "~${(Math.round(m / 10) * 10).toInt()} m" else "~%.1f km".format(Locale.US, m / 1000)

    fun title(e: AlertEvent): String = "Near reported ${AlertCats.noun(e.primary)}"

    /** Distance and provenance, optional subtitle and nearby count, pin precision, then the
     *  "Not road- or direction-aware." caveat. */
    fun body(e: AlertEvent, asOf: String?): String = buildString {
        append(distance(e.distanceM)).append(" straight-line from the pin (static data")
        // A null asOf drops the date clause but keeps "not live".
        if (asOf != null) append(" as of ").append(asOf)
        append(", not live)")
        if (e.primary.subtitle.isNotEmpty()) append(" · ").append(e.primary.subtitle)
        // A zero or negative count adds nothing.
        if (e.extra > 0) append(" · +").append(e.extra).append(" more reported nearby")
        append(". Pin: ").append(AlertCats.precisionText(e.primary))
        append(". Not road- or direction-aware.")
    }

    /** Neutral public copy for an alert whose details are hidden on the lock screen. */
    const val PUBLIC_TITLE = "EzRadar"
    const val PUBLIC_TEXT = "Camera alert (details hidden on the lock screen)"

    /** Status caption: says nothing will alert when no category is on, else the gate's text. */
    fun status(gate: GateReason, anyOn: Boolean): String = if (!anyOn)
        "No alert categories on: nothing will alert" else gate.text
}
