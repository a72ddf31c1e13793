/*
 * Turns Travel IQ feed text into lists of TrafficItem, for road events and for cameras. items()
 * unwraps the rows, and the s/d/b readers accept fields served as a number, a string or null.
 * travelIqMs turns timestamps into epoch ms, and eventKind picks a TrafficKind. events() also
 * returns the newest LastUpdated time. cameras() leaves the choice of still image to the caller's
 * imageOf. The object keeps no state between calls; it shares only immutable zone and formatter
 * values.
 */
package com.dalrono.signal.online

import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Pure parser for the Travel IQ feed family and the shared decoders it uses. Depends only on
 * org.json and java.time, not on Android.
 *
 * Rows may come as a bare JSON array or wrapped in an object (`{"d":[…]}`, `{"Events":[…]}`,
 * …). Local timestamps are day/month/year in Eastern time with no zone suffix.
 */
object TravelIqParser {

    /**
     * Zone-less local times are placed in this zone, so each date gets the daylight-saving offset
     * that applied on that day.
     */
    private val EASTERN = ZoneId.of("America/New_York")
    /**
     * Two-digit day and month pattern, tried first; DMY_S is the fallback for single-digit forms
     * such as "3/7/2024 08:05:00", which it reads as 3 July.
     */
    private val DMY = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss", Locale.US)
    private val DMY_S = DateTimeFormatter.ofPattern("d/M/yyyy HH:mm:ss", Locale.US)

    /** Parse a Travel IQ timestamp -> epoch ms. Accepts ISO and day/month/year Eastern local time. */
    fun travelIqMs(s: String?): Long? {
        // Empty, blank or literal "null" text yields null, so the parsers below only see real
        // content.
        val v = s?.trim()?.takeIf { it.isNotEmpty() && it != "null" } ?: return null
        // isoMs is tried first, and the day/month/year patterns only run when it returns null.
        isoMs(v)?.let { return it }
        // Failures from both patterns are caught, so unparseable text gives null rather than an
        // exception.
        return runCatching { LocalDateTime.parse(v, DMY).atZone(EASTERN).toInstant().toEpochMilli() }
            .recoverCatching { LocalDateTime.parse(v, DMY_S).atZone(EASTERN).toInstant().toEpochMilli() }
            .getOrNull()
    }

    /** Classifies an event by its EventType and EventSubType. */
    fun eventKind(type: String, sub: String): TrafficKind {
        // Matching is case-insensitive, and the first true branch wins. For example, type
        // "accidentsAndIncidents" with sub "all lanes closed" skips CLOSURE because of its
        // exclusion, then matches LANE_CLOSURE.
        val t = type.lowercase()
        val s = sub.lowercase()
        return when {
            // Work wording in the subtype beats every type, so type "closures" with sub
            // "construction" becomes WORK_ZONE.
            t == "roadwork" || s.contains("construction") || s.contains("work zone") || s.contains("roadwork") -> TrafficKind.WORK_ZONE
            t == "closures" || (t != "accidentsandincidents" && (s.contains("all lanes closed") || s == "closure")) -> TrafficKind.CLOSURE
            (t + " " + s).contains("lane") && (s.contains("closed") || s.contains("closure") || t.contains("closure")) -> TrafficKind.LANE_CLOSURE
            // events() drops winterDrivingIndex rows before calling this, so only other callers
            // reach this branch.
            t == "winterdrivingindex" -> TrafficKind.ROAD_REPORT
            s.contains("crash") || s.contains("collision") || s.contains("accident") -> TrafficKind.CRASH
            t == "accidentsandincidents" -> TrafficKind.INCIDENT
            // This branch and else both give INCIDENT, so unrecognised types never fail.
            t == "specialevents" || t == "generalinfo" -> TrafficKind.INCIDENT
            else -> TrafficKind.INCIDENT
        }
    }

    // ---- shared polymorphic field readers (a feed may serve a number, string, or null) ----

    private fun JSONObject.s(k: String): String =
        if (!has(k) || isNull(k)) "" else opt(k)?.takeIf { it != JSONObject.NULL }?.toString()?.trim() ?: ""

    /**
     * Numeric values pass straight through, and numeric strings such as "43.6" are parsed. Any
     * other text gives null.
     */
    private fun JSONObject.d(k: String): Double? {
        if (!has(k) || isNull(k)) return null
        val v = opt(k)
        return (v as? Number)?.toDouble() ?: s(k).toDoubleOrNull()
    }

    /**
     * Missing and null give false. Otherwise true means a boolean true, a nonzero number, or the
     * text "true" (any case) or "1".
     */
    private fun JSONObject.b(k: String): Boolean {
        if (!has(k) || isNull(k)) return false
        return when (val v = opt(k)) {
            is Boolean -> v
            is Number -> v.toInt() != 0
            else -> s(k).equals("true", true) || s(k) == "1"
        }
    }

    /** Rows from a bare array, or from common wrappers (`{"d":[…]}` / `{"Events":[…]}` / …). */
    private fun items(text: String): List<JSONObject> {
        val t = text.trim()
        if (t.isEmpty()) return emptyList()
        // The first character picks the parser. Malformed JSON throws JSONException from org.json,
        // and nothing here catches it, so it reaches callers of events() and cameras().
        val root = if (t.startsWith("[")) JSONArray(t) else JSONObject(t)
        return when (root) {
            is JSONArray -> (0 until root.length()).mapNotNull { root.optJSONObject(it) }
            is JSONObject -> {
                // The first wrapper key that holds an array wins, in this order. Entries that are
                // not objects are dropped.
                val arr = root.optJSONArray("d")
                    ?: root.optJSONArray("Events")
                    ?: root.optJSONArray("events")
                    ?: root.optJSONArray("Cameras")
                    ?: root.optJSONArray("cameras")
                // An object with none of these keys is treated as a single row.
                if (arr != null) (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
                else listOf(root)
            }
            else -> emptyList()
        }
    }

    private fun clip(s: String, n: Int = 600): String {
        val x = Regex("\\s+").replace(s, " ").trim()
        // Whitespace runs collapse to single spaces. Longer text keeps n-1 characters plus an
        // ellipsis, so a 700-character description becomes exactly 600.
        return if (x.length > n) x.take(n - 1) + "\u2026" else x
    }

    /** The point if both coordinates are present and inside [box]; no coordinates means no point. */
    private fun pointInBox(lat: Double?, lon: Double?, box: GeoBox): Pair<Double, Double>? =
        if (lat != null && lon != null && box.contains(lat, lon)) lat to lon else null

    /** Travel IQ road/incident events -> the newest `LastUpdated` time and the items. */
    fun events(text: String, source: TrafficSource, box: GeoBox, prefix: String): Pair<Long?, List<TrafficItem>> {
        val out = ArrayList<TrafficItem>()
        var newest: Long? = null
        items(text).forEachIndexed { i, o ->
            val type = o.s("EventType")
            // Type names are compared case-insensitively. Skipped rows add nothing, not even to
            // newest.
            if (type.equals("transitMode", true) || type.equals("winterDrivingIndex", true)) return@forEachIndexed
            val sub = o.s("EventSubType")
            // Reported is used only when StartDate is empty.
            val start = (o.s("StartDate").ifEmpty { o.s("Reported") })
            val s = travelIqMs(start)
            val e = travelIqMs(o.s("PlannedEndDate"))
            val u = travelIqMs(o.s("LastUpdated"))
            // Keeps the largest LastUpdated across all kept rows, including rows outside the box.
            // It stays null if none parse.
            if (u != null && (newest == null || u > newest!!)) newest = u
            // Rows outside the box still become items, just without coordinates.
            val pt = pointInBox(o.d("Latitude"), o.d("Longitude"), box)

            // Road line from the non-empty location parts, duplicates dropped.
            val road = listOf(
                o.s("RoadwayName").takeIf { it.isNotEmpty() },
                o.s("DirectionOfTravel").takeIf { it.isNotEmpty() && !it.equals("None", true) && !it.equals("Unknown", true) },
                o.s("Location").takeIf { it.isNotEmpty() },
                o.s("PrimaryLocation").takeIf { it.isNotEmpty() }
                    ?.let { p -> val sec = o.s("SecondaryLocation"); if (sec.isNotEmpty()) "$p to $sec" else p },
                listOf(o.s("CountyName"), o.s("RegionName")).filter { it.isNotEmpty() }
                    .joinToString(", ").takeIf { it.isNotEmpty() },
            ).filterNotNull().distinct().joinToString(" · ")
            val lanes = listOf(o.s("LanesAffected"), o.s("LanesStatus")).filter { it.isNotEmpty() }
                .joinToString(" · ")

            // The fallback index counts every parsed row, skipped ones included. The prefix keeps
            // ids from different feeds apart.
            val id = o.s("ID").ifEmpty { i.toString() }
            // Only a type used as the title gets its camelCase split, so "specialEvents" becomes
            // "special Events". A subtype is used as given. The start time falls back to
            // LastUpdated when no start date parses.
            out += TrafficItem(
                id = "$prefix:$id",
                kind = eventKind(type, sub),
                source = source,
                title = listOfNotNull(
                    sub.takeIf { it.isNotEmpty() } ?: type.takeIf { it.isNotEmpty() }
                        ?.replace(Regex("([a-z])([A-Z])"), "$1 $2") ?: "Event",
                    o.s("Severity").takeIf { it.isNotEmpty() && !it.equals("Unknown", true) }?.let { "$it severity" },
                ).joinToString(" · "),
                location = road,
                detail = listOfNotNull(
                    o.s("Description").takeIf { it.isNotEmpty() }?.let { clip(it) },
                    lanes.takeIf { it.isNotEmpty() }?.let { "Lanes: $it" },
                    if (e == null && s != null) "No end date given" else null,
                ).joinToString("\n"),
                lat = pt?.first, lon = pt?.second,
                s ?: u, e,
            )
        }
        return newest to out
    }

    /** Travel IQ cameras -> items. The host decides which still images load: pass an
     *  [imageOf] that returns the URL or null. Blocked cameras never load. */
    fun cameras(
        text: String,
        source: TrafficSource,
        box: GeoBox,
        prefix: String,
        imageOf: (String) -> String?,
    ): List<TrafficItem> {
        val out = ArrayList<TrafficItem>()
        items(text).forEachIndexed { i, o ->
            if (o.b("Disabled")) return@forEachIndexed
            // Unlike events, a camera without in-box coordinates is dropped.
            val pt = pointInBox(o.d("Latitude"), o.d("Longitude"), box) ?: return@forEachIndexed
            val blocked = o.b("Blocked")
            // The URL key is tried in this order: Url, URL, ImageUrl, ImageURL.
            val rawUrl = o.s("Url").ifEmpty { o.s("URL").ifEmpty { o.s("ImageUrl").ifEmpty { o.s("ImageURL") } } }
            // imageOf is never called for blocked cameras. Otherwise it receives the raw value,
            // which may be empty.
            val live = if (blocked) null else imageOf(rawUrl)
            val id = o.s("ID").ifEmpty { i.toString() }
            // The detail text stays empty when the camera has no URL or when imageOf accepted it.
            out += TrafficItem(
                id = "$prefix:$id",
                kind = TrafficKind.CAMERA,
                source = source,
                title = o.s("Name").ifEmpty { "Camera $id" },
                location = listOf(o.s("RoadwayName").ifEmpty { o.s("Roadway") }, o.s("DirectionOfTravel").takeIf { it.isNotEmpty() && !it.equals("None", true) })
                    .filter { !it.isNullOrEmpty() }.joinToString(" · "),
                // Explains why there is no usable still image
                detail = listOfNotNull(
                    if (blocked) "Marked blocked by the agency (no still)" else null,
                    if (live == null && !blocked && rawUrl.isNotEmpty())
                        "Still URL is not on an allowed official host, so it is not fetched" else null,
                ).joinToString("\n"),
                lat = pt.first, lon = pt.second,
                null,
                imageUrl = live,
            )
        }
        return out
    }
}
