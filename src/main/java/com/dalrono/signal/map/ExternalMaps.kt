package com.dalrono.signal.map

import java.net.URLEncoder

/**
 * Builds `geo:` URIs that hand a query or a point to the user's installed maps app.
 * [PRIVACY] is the notice shown to the user before doing so.
 */
object ExternalMaps {
    /**
     * URLEncoder writes spaces as '+', which a geo: URI does not read as a space, so both builders
     * below swap it for %20.
     */
    const val PRIVACY =
        "This opens your maps app (for example Google Maps) with what you typed. " +
        "That app, not EzRadar, looks it up and may send it over the internet. " +
        "Nothing comes back into EzRadar automatically: to use the result, copy its " +
        "coordinates in the maps app (in Google Maps, long-press the spot and tap " +
        "the coordinates) and paste them here."

    /** geo:0,0?q=<encoded> - a free-text search in the maps app. */
    fun queryUri(q: String): String =
        "geo:0,0?q=" + URLEncoder.encode(q.trim(), "UTF-8").replace("+", "%20")

    /** geo:LAT,LON?q=LAT,LON(label) - centers a pin with a label. */
    fun pointUri(lat: Double, lon: Double, label: String): String =
        "geo:${CoordParser.fmt(lat)},${CoordParser.fmt(lon)}?q=${CoordParser.fmt(lat)},${CoordParser.fmt(lon)}(" +
            URLEncoder.encode(label, "UTF-8").replace("+", "%20") + ")"
}
