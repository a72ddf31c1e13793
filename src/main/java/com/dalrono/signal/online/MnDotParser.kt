package com.dalrono.signal.online

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

/**
 * Parsers for the MnDOT RTMC / IRIS feeds: the incident XML and the
 * camera JSON listing. Pure functions, so they can be tested offline.
 */
internal object MnDotParser {

    // Central wall-clock time, including daylight saving.
    private val CENTRAL = TimeZone.getTimeZone("America/Chicago")

    /** One whole `<incident ...>` open tag plus its quoted attributes. */
    private val element = Regex(
        """<incident\s([^>]*?)/?>""", RegexOption.DOT_MATCHES_ALL,
    )
    /**
     * The value group stops at the same quote character that opened it, so a double-quoted value
     * may contain single quotes and the reverse.
     */
    private val attr = Regex(
        """([A-Za-z_][\w-]*)\s*=\s*(['"])(.*?)\2""", RegexOption.DOT_MATCHES_ALL,
    )
    /** The `time_stamp` attribute of the root `<active_incidents>` tag. */
    private val stamp = Regex(
        """<active_incidents[^>]*time_stamp\s*=\s*(['"])(.*?)\1""",
    )

    /**
     * "&amp;" is replaced last, so "&amp;lt;" becomes the literal "&lt;" rather than "<".
     * Replacing it first would decode twice.
     */
    private fun unescape(s: String) = s
        .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
        .replace("&apos;", "'").replace("&#39;", "'").replace("&amp;", "&")
        .trim()

    /**
     * A repeated attribute name keeps its last value, because each put overwrites the earlier one.
     */
    internal fun attrs(body: String): Map<String, String> = buildMap {
        for (a in attr.findAll(body)) put(a.groupValues[1], unescape(a.groupValues[3]))
    }

    /** IRIS time stamp -> epoch ms in Central time. If the zone
     *  abbreviation doesn't parse, it is dropped and the stamp parsed
     *  again; null when neither attempt succeeds. */
    fun irisMs(s: String?): Long? {
        // Null, empty and whitespace-only stamps return null before any parsing.
        val t = s?.trim()?.ifEmpty { null } ?: return null
        // Strict parsing rejects out-of-range fields instead of rolling them over. An unknown zone
        // abbreviation fails here, and the fallback below handles it.
        runCatching {
            SimpleDateFormat("EEE MMM d HH:mm:ss zzz yyyy", Locale.US)
                .apply { timeZone = CENTRAL; isLenient = false }.parse(t)?.time
        }.getOrNull()?.let { return it }
        // Only a 2–5 capital-letter token directly before a trailing four-digit year is removed.
        // Any other shape fails again and yields null.
        return runCatching {
            // Strip the zone token before the year and read the stamp as Central time.
            SimpleDateFormat("EEE MMM d HH:mm:ss yyyy", Locale.US)
                .apply { timeZone = CENTRAL; isLenient = false }
                .parse(t.replace(Regex("""\s[A-Z]{2,5}\s(\d{4})$"""), " $1"))
                ?.time
        }.getOrNull()
    }

    // Maps the event type to a kind; unknown types fall back to INCIDENT.
    fun kindOf(eventType: String) = when (eventType.uppercase()) {
        "INCIDENT_CRASH" -> TrafficKind.CRASH
        "INCIDENT_ROADWORK" -> TrafficKind.WORK_ZONE
        "INCIDENT_HAZARD" -> TrafficKind.HAZARD
        else -> TrafficKind.INCIDENT
    }

    /**
     * Unknown types are prettified, so "INCIDENT_LANE_CLOSURE" becomes "Lane closure". A bare
     * "INCIDENT_" leaves nothing, so it becomes "Incident". STALL has a title here, but kindOf
     * maps it to INCIDENT.
     */
    private fun typeTitle(et: String) = when (et.uppercase()) {
        "INCIDENT_CRASH" -> "Crash"
        "INCIDENT_STALL" -> "Stalled vehicle"
        "INCIDENT_ROADWORK" -> "Road work"
        "INCIDENT_HAZARD" -> "Hazard"
        else -> et.removePrefix("INCIDENT_").lowercase().replace('_', ' ')
            .replaceFirstChar { it.uppercase() }.ifEmpty { "Incident" }
    }

    /** Lane code -> description: `!` is a blocked position, `?` a partly
     *  blocked one, `.` an open one. Empty codes and codes with any other
     *  character return null. */
    fun impactText(code: String): String? {
        // Example: "!?.." returns "1 blocked, 1 partly blocked of 4 lane positions incl. shoulders
        // (as logged)".
        if (code.isEmpty() || code.any { it != '.' && it != '?' && it != '!' }) return null
        val blocked = code.count { it == '!' }
        val partial = code.count { it == '?' }
        if (blocked == 0 && partial == 0) return "No lanes blocked (as logged)"
        val parts = listOfNotNull(
            blocked.takeIf { it > 0 }?.let { "$it blocked" },
            partial.takeIf { it > 0 }?.let { "$it partly blocked" },
        )
        // The code has one character per lane position, shoulders included.
        return parts.joinToString(", ") +
            " of ${code.length} lane positions incl. shoulders (as logged)"
    }

    fun incidents(
        text: String,
        box: GeoBox = StateBoxes.MINNESOTA,
        imageOf: (String) -> String? = Urls::mndotImage,
    ): Pair<Long?, List<TrafficItem>> {
        // The feed time is null if the root stamp is missing or unparseable. The items are still
        // returned either way.
        val ts = stamp.find(text)?.groupValues?.get(2)?.let { irisMs(it) }
        val items = ArrayList<TrafficItem>()
        for (m in element.findAll(text)) {
            val a = attrs(m.groupValues[1])
            // Only a case-insensitive "true" skips an incident. A missing or any other value keeps
            // it.
            if (a["cleared"].equals("true", ignoreCase = true)) continue
            val lat = a["lat"]?.toDoubleOrNull()
            val lon = a["lon"]?.toDoubleOrNull()
            // Incidents without valid coordinates inside the box are still listed, with null
            // lat/lon. Cameras in the same situation are dropped.
            val inside = lat != null && lon != null && box.contains(lat, lon)
            val et = a["event_type"].orEmpty()
            val road = a["road"]?.ifEmpty { null }
            val dir = a["dir"]?.ifEmpty { null }
            val context = listOfNotNull(road, dir).joinToString(" ").ifEmpty { null }
            val loc = a["location"]?.ifEmpty { null }
            // "Mainline" is left out of the summary.
            val lane = a["lane_code"]?.ifEmpty { null }
                ?.takeIf { !it.equals("Mainline", ignoreCase = true) }
            val camera = a["camera"]?.ifEmpty { null }
            items.add(
                TrafficItem(
                    // Without a name, the count of items so far is the id.
                    id = "mn:inc:${a["name"].orEmpty().ifEmpty { items.size.toString() }}",
                    kind = kindOf(et),
                    source = TrafficSource.MN_INCIDENTS,
                    title = listOfNotNull(typeTitle(et), a["detail"]?.ifEmpty { null })
                        .joinToString(" · "),
                    location = listOfNotNull(
                        context, loc?.let { "at $it" }, lane,
                    ).joinToString(" · "),
                    detail = listOfNotNull(
                        impactText(a["impact"].orEmpty()),
                        if (a["confirmed"].equals("true", ignoreCase = true))
                            "Confirmed by RTMC operator" else "Not yet confirmed by RTMC operator",
                        camera?.let { "MnDOT verification camera: $it" },
                        "MnDOT RTMC / IRIS incident ${a["name"].orEmpty()}",
                    ).joinToString("\n"),
                    lat = if (inside) lat else null,
                    lon = if (inside) lon else null,
                    timeMs = irisMs(a["event_date"]),
                    imageUrl = camera?.let(imageOf),
                )
            )
        }
        return ts to items
    }

    fun cameras(
        text: String,
        box: GeoBox = StateBoxes.MINNESOTA,
        imageOf: (String) -> String? = Urls::mndotImage,
    ): List<TrafficItem> {
        // Text that is not a JSON array throws JSONException here. It is not caught, so it reaches
        // the caller.
        val arr = JSONArray(text)
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            // Only cameras flagged both `publish` and `streamable`.
            if (o.opt("publish") != true || o.opt("streamable") != true) return@mapNotNull null
            // NaN is the default for a missing or non-numeric value, which the check below
            // rejects.
            val lat = o.optDouble("lat", Double.NaN)
            val lon = o.optDouble("lon", Double.NaN)
            if (lat.isNaN() || lon.isNaN() || !box.contains(lat, lon)) return@mapNotNull null
            // A missing or null name gives "". Whether such a camera survives depends only on
            // imageOf.
            val name = o.str("name")
            // Only cameras with an image URL.
            val img = imageOf(name) ?: return@mapNotNull null
            TrafficItem(
                id = "mncam:$name", kind = TrafficKind.CAMERA,
                source = TrafficSource.MN_CAMS,
                title = o.str("location").ifEmpty { "MnDOT camera $name" },
                // Road and direction columns, e.g. roadway="169", road_dir="S".
                location = listOf(o.str("roadway"), o.str("road_dir"))
                    .filter { it.isNotEmpty() }.joinToString(" "),
                detail = "MnDOT traffic camera $name (traffic monitoring; not an enforcement camera)",
                lat = lat, lon = lon,
                imageUrl = img,
            )
        }
    }

    /**
     * isNull is true for both an absent key and JSON null. Without it, optString would return the
     * text "null" for JSON null.
     */
    private fun JSONObject.str(k: String) =
        if (isNull(k)) "" else optString(k, "").trim()
}
