/*
 * Turns Oregon ODOT/TripCheck JSON feeds into lists of TrafficItem. Each list comes back paired
 * with a feed-level update time in epoch milliseconds, or null. Every public parser builds a
 * JSONObject from the raw text, walks its rows through xmlList, and maps each row it keeps to one
 * TrafficItem whose id starts with a per-feed prefix. Incidents, road weather and cameras take
 * their update time from orgTime. Work zones read a WZDx header instead, or hand GeoJSON input to
 * WzdxParser. roadWeather and workZones need the caller's current time to drop expired or
 * not-yet-started rows, and no state is kept between calls.
 */
package com.dalrono.signal.online

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

/**
 * Parsers for Oregon ODOT/TripCheck feeds.
 *
 * The incidents feed is read under either an `incidents` or an `Incidents`
 * root key (`{"incidents":{"incident":[...]}}`).
 */
object OdotParser {

    /**
     * Reads the feed-wide update time from organization-information/last-update-time through
     * isoMs; incidents, roadWeather and cameras all return this value next to their rows.
     */
    private fun orgTime(root: JSONObject): Long? =
        isoMs(s(o(root, "organization-information"), "last-update-time"))

    // "LINESTRING (-118.1 45.6, -118.2 45.7)" -> (lat, lon) points inside Oregon's box.
    // Returns an empty list when no parenthesised coordinate list is found.
    private fun wktLine(s: String): List<Pair<Double, Double>> {
        // Only the first parenthesised group without nested parentheses is captured, so a
        // MULTILINESTRING yields just its first segment; for the example above the capture is
        // "-118.1 45.6, -118.2 45.7".
        val inner = Regex("""\(([^()]*)\)""").find(s)?.groupValues?.get(1) ?: return emptyList()
        return inner.split(',').mapNotNull { pair ->
            val parts = pair.trim().split(Regex("""\s+"""))
            if (parts.size < 2) null
            else pt(parts[1].toDoubleOrNull(), parts[0].toDoubleOrNull(), StateBoxes.OREGON)
        }
    }

    // "ice" as a word, so police, service or notice don't read as ice.
    private val iceWord = Regex("""\bice\b""")

    // Classifies an incident from its headline/impact text; earlier terms win.
    fun incidentKind(text: String): TrafficKind {
        val t = text.lowercase()
        return when {
            // Crash terms are checked first, so "crash, road closed" is CRASH rather than CLOSURE.
            t.contains("crash") || t.contains("collision") || t.contains("accident") -> TrafficKind.CRASH
            t.contains("road closed") || t.contains("highway closed") ||
                t.contains("fully closed") -> TrafficKind.CLOSURE
            // Work terms sit before the bare "closed" check, so "right lane closed for paving" is
            // WORK_ZONE while "road closed for paving" already matched CLOSURE above.
            t.contains("construction") || t.contains("maintenance") || t.contains("paving") ||
                t.contains("work zone") || t.contains("road work") || t.contains("striping") -> TrafficKind.WORK_ZONE
            // A bare closed or closure only counts after the work terms fail, so "ramp closed"
            // ends up as CLOSURE here.
            t.contains("closed") || t.contains("closure") -> TrafficKind.CLOSURE
            // These are substring checks, so "landslide" matches slide and "wildfire" matches
            // fire; only ice uses the word-boundary regex.
            t.contains("hazard") || t.contains("debris") || t.contains("slide") ||
                t.contains("flood") || t.contains("snow") || iceWord.containsMatchIn(t) ||
                t.contains("fire") || t.contains("disabled") -> TrafficKind.HAZARD
            else -> TrafficKind.INCIDENT
        }
    }

    fun incidents(text: String): Pair<Long?, List<TrafficItem>> {
        val root = JSONObject(text)
        // opt returns null for an absent key, so the lowercase root is used whenever present and
        // the capitalised one only as a fallback.
        val rows = root.opt("incidents").let { if (it == null) root.opt("Incidents") else it }
        val out = ArrayList<TrafficItem>()
        for (it in xmlList(rows, "incident")) {
            // A row is skipped only when is-active exists and reads false; a value optBoolean
            // cannot read falls back to true and keeps the row.
            if (it.has("is-active") && !it.optBoolean("is-active", true)) continue
            val loc = o(it, "location")
            val sloc = o(loc, "start-location")
            val eloc = o(loc, "end-location")
            val startPt = pt(d(sloc, "start-lat"),
                d(sloc, "start-long"), StateBoxes.OREGON)
            val line = wktLine(s(loc, "geometry-wkt-line"))

            val headline = s(it, "headline")
            val impact = s(it, "impact-desc")
            val sched = o(o(it, "schedule"), "project-schedule")
            val mileStart = s(sloc, "start-milepost").ifEmpty { null }
            // The end milepost is dropped when empty or equal to the start, so start 12 with end
            // 12 gives "MP 12" while 12 and 15 give "MP 12–15".
            val mileEnd = s(eloc, "end-milepost")
                .let { if (it.isEmpty() || it == s(sloc, "start-milepost")) null else it }
            val mileposts = listOfNotNull(mileStart, mileEnd)
            // Without a start point, fall back to the middle point of the line.
            val pos = startPt ?: line.getOrNull(line.size / 2)

            // The id prefers incident-id and falls back to event-id when that is empty.
            val rawId = s(it, "incident-id").ifEmpty { s(it, "event-id") }
            // Location parts skip empties and are joined with a middle dot. The info-url line is
            // kept only for https links, timeMs falls back from create-time to the project
            // schedule start, and a path is set only when the WKT line gave two or more points.
            out.add(TrafficItem(
                id = "odot:inc:$rawId",
                kind = incidentKind("$headline $impact"),
                source = TrafficSource.OR_INCIDENTS,
                title = headline.ifEmpty { impact.ifEmpty { "Incident" } },
                location = listOfNotNull(
                    listOf(s(loc, "route-id"), s(loc, "direction"))
                        .filter { it.isNotEmpty() }.joinToString(" ").ifEmpty { null },
                    s(loc, "location-name").ifEmpty { null },
                    s(sloc, "location-desc").ifEmpty { null },
                    if (mileposts.isNotEmpty()) "MP " + mileposts.joinToString("\u2013") else null,
                ).joinToString(" \u00b7 "),
                detail = listOfNotNull(
                    if (impact.isNotEmpty()) "Impact: $impact" else null,
                    s(it, "comments").ifEmpty { null }?.let { clip(it) },
                    s(it, "info-url").takeIf { u -> u.startsWith("https://") }
                        ?.let { "More: $it" },
                    isoMs(s(it, "update-time"))?.let { u ->
                        val f = SimpleDateFormat("MMM d, h:mm a", Locale.US)
                        // Rendering in PACIFIC_ZONE keeps the printed time consistent with its PT
                        // suffix whatever the device's own zone is.
                        f.timeZone = TimeZone.getTimeZone(PACIFIC_ZONE)
                        "Updated by ODOT: ${f.format(Date(u))} PT"
                    },
                ).joinToString("\n"),
                lat = pos?.first, lon = pos?.second,
                timeMs = isoMs(s(it, "create-time"))
                    ?: isoMs(s(sched, "start-date-time")),
                untilMs = isoMs(s(sched, "end-date-time")),
                path = if (line.size < 2) null else thin(line),
            ))
        }
        return orgTime(root) to out
    }

    /**
     * Road-weather reports keep rows with no expiry or an expiry not yet before nowMs; the expiry
     * also becomes untilMs and a detail line.
     */
    fun roadWeather(text: String, nowMs: Long): Pair<Long?, List<TrafficItem>> {
        val root = JSONObject(text)
        val out = ArrayList<TrafficItem>()
        for (it in xmlList(root.opt("road-weather-reports"), "road-weather-report")) {
            // Drop only rows whose expiry is past; a row without an expiry is kept.
            val expiry = isoMs(s(it, "expiry-time"))
            if (expiry != null && expiry < nowMs) continue
            val loc = o(it, "location")
            val sloc = o(loc, "start-location")
            val eloc = o(loc, "end-location")
            val startPt = pt(d(sloc, "start-lat"), d(sloc, "start-long"), StateBoxes.OREGON)
            // Position prefers the start point and uses the end point when the start is missing; a
            // two-point path is drawn only when both exist and differ.
            val endPt = pt(d(eloc, "end-lat"), d(eloc, "end-long"), StateBoxes.OREGON)
            // An empty restriction-id or "0" means no chain restriction; any other code turns the
            // row into a CHAIN item and is quoted in its title and detail.
            val chain = s(o(it, "driving-restriction"), "restriction-id")
                .ifEmpty { null }?.takeIf { c -> c != "0" }
            val comments = s(it, "comments")
            // The id joins station-id and route-id, so two reports from one station on one route
            // share an id; air temperature loses a trailing ".0", so 34.0 prints as 34 while 34.5
            // stays.
            out.add(TrafficItem(
                id = "odot:rw:${s(it, "station-id")}:${s(loc, "route-id")}",
                kind = if (chain != null) TrafficKind.CHAIN else TrafficKind.ROAD_REPORT,
                source = TrafficSource.OR_ROAD,
                title = if (chain != null) "ODOT chain restriction (code $chain)" else "Road & weather report",
                location = listOf(
                    listOf(s(loc, "route-id"), s(loc, "direction"))
                        .filter { it.isNotEmpty() }.joinToString(" "),
                    s(loc, "location-name"),
                ).filter { it.isNotEmpty() }.joinToString(" \u00b7 "),
                detail = listOfNotNull(
                    comments.ifEmpty { null }?.let { "Crew report: ${clip(it)}" },
                    d(it, "air-temperature")?.let { t ->
                        "Air temperature: ${t.toString().removeSuffix(".0")} (as reported)"
                    },
                    chain?.let { "Chain restriction code $it \u2014 see TripCheck for what this level requires." },
                    expiry?.let { e2 ->
                        val f = SimpleDateFormat("MMM d, h:mm a", Locale.US)
                        f.timeZone = TimeZone.getTimeZone(PACIFIC_ZONE)
                        "Report expires ${f.format(Date(e2))} PT"
                    },
                ).joinToString("\n"),
                lat = (startPt ?: endPt)?.first, lon = (startPt ?: endPt)?.second,
                timeMs = isoMs(s(it, "entry-time")),
                untilMs = expiry,
                path = if (startPt != null && endPt != null && startPt != endPt) listOf(startPt, endPt) else null,
            ))
        }
        return orgTime(root) to out
    }

    fun cameras(text: String): Pair<Long?, List<TrafficItem>> {
        val root = JSONObject(text)
        val out = ArrayList<TrafficItem>()
        for (it in xmlList(root.opt("CCTVInventoryRequest"), "CCTVInventoryItem")) {
            // A camera with no point that pt accepts is skipped entirely, since the item needs a
            // position.
            val p = pt(d(it, "latitude"), d(it, "longitude"), StateBoxes.OREGON) ?: continue
            // When tripcheckImage gives null, the item carries no imageUrl and its detail text
            // says no still image exists.
            val image = Urls.tripcheckImage(s(it, "cctv-url"))
            out.add(TrafficItem(
                id = "odot:cam:${s(it, "device-id")}",
                kind = TrafficKind.CAMERA,
                source = TrafficSource.OR_CAMS,
                title = s(it, "cctv-other").ifEmpty {
                    // The title prefers cctv-other, then device-name, then the literal "ODOT
                    // camera".
                    s(it, "device-name").ifEmpty { "ODOT camera" }
                },
                location = listOf(s(it, "route-id").ifEmpty { null },
                    s(it, "milepoint").ifEmpty { null }?.let { "MP $it" })
                    .filterNotNull().joinToString(" \u00b7 "),
                detail = if (image == null)
                    "No still image on TripCheck's HTTPS host for this camera."
                else "Still image from TripCheck; refreshed by ODOT every few minutes.",
                lat = p.first, lon = p.second,
                timeMs = isoMs(s(it, "last-update-time")),
                imageUrl = image,
            ))
        }
        return orgTime(root) to out
    }

    fun workZones(text: String, nowMs: Long): Pair<Long?, List<TrafficItem>> {
        val root0 = JSONObject(text)
        // A GeoJSON FeatureCollection goes to the WZDx parser; otherwise the
        // WZDx envelope below is read.
        if (root0.has("features")) return WzdxParser.parse(text, TrafficSource.OR_WZ, nowMs, StateBoxes.OREGON)
        // The envelope may sit under a WZDx key or directly at the root, and both are read the
        // same way.
        val root = root0.optJSONObject("WZDx") ?: root0
        val updateAt = isoMs(s(o(root, "Header"), "timeStampUpdate"))
        val out = ArrayList<TrafficItem>()
        for (it in xmlList(root.opt("WorkZoneActivities"), "WorkZoneActivity")) {
            val startAt = isoMs(s(o(it, "startDateTime"), "startDateTime-est"))
            val endAt = isoMs(s(o(it, "endDateTime"), "endDateTime-est"))
            // A row is kept while now lies between start and end, with a missing bound left open;
            // with start 10:00 and end 12:00, now 11:00 is kept and now 09:00 is skipped.
            if ((startAt != null && startAt > nowMs) || (endAt != null && endAt < nowMs)) continue // scheduled-future / ended
            val begin = o(it, "beginLocation")
            val bend = o(it, "endLocation")
            val bp = pt(d(begin, "latitude-est"), d(begin, "longitude-est"), StateBoxes.OREGON)
            val be = pt(d(bend, "latitude-est"), d(bend, "longitude-est"), StateBoxes.OREGON)
            // A zone needs at least one endpoint that pt accepts; otherwise it has no position and
            // is dropped.
            if (bp == null && be == null) continue
            val rr = it.opt("roadRestrictions")
            // roadRestrictions may arrive as an array or a single string; empty entries and "N/A"
            // are removed before joining.
            val restrictions = when (rr) {
                is JSONArray -> (0 until rr.length()).map { i -> rr.optString(i) }
                is String -> listOf(rr)
                else -> emptyList()
            }.filter { it.isNotEmpty() && it != "N/A" }
            // The id joins identifier and subidentifier, and the title adds "active" only for the
            // exact wz_status "active".
            out.add(TrafficItem(
                id = "odot:wz:${s(it, "identifier")}:${s(it, "subidentifier")}",
                kind = TrafficKind.WORK_ZONE,
                source = TrafficSource.OR_WZ,
                title = "Work zone" +
                    if (s(it, "wz_status") == "active") " \u00b7 active" else "",
                location = listOf(s(begin, "roadName").ifEmpty { null },
                    s(begin, "roadDirection").takeIf { d -> d.isNotEmpty() && d != "unknown" },
                    s(begin, "crossStreet").ifEmpty { null }?.let { "at $it" })
                    .filterNotNull().joinToString(" \u00b7 "),
                detail = listOfNotNull(
                    s(it, "description").ifEmpty { null }?.let { clip(it) },
                    s(it, "workersPresent").let { w ->
                        if (w.equals("true", true) || w.equals("yes", true)) "Workers present (as reported)" else null
                    },
                    s(it, "reducedSpdPosted").takeIf {
                        // Reduced speed is shown only when non-empty, not "0" and not "false" in
                        // any case.
                        v -> v.isNotEmpty() && v != "0" && !v.equals("false", true) }
                        ?.let { "Reduced speed posted: $it" },
                    if (restrictions.isNotEmpty()) "Restrictions: ${restrictions.joinToString(", ")}" else null,
                    s(it, "issuingOrganization").ifEmpty { null }?.let { "Issued by $it" },
                ).joinToString("\n"),
                lat = (bp ?: be)?.first, lon = (bp ?: be)?.second,
                timeMs = startAt, untilMs = endAt,
                path = if (bp != null && be != null && bp != be) listOf(bp, be) else null,
            ))
        }
        // The WZDx header timestamp serves as the update time here, not orgTime.
        return updateAt to out
    }
}
