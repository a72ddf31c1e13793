package com.dalrono.signal.online

import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.math.abs

/**
 * Parses CHP incident XML. One <Center> block holds several <Log> entries.
 * Item ids are built from the center and the log number.
 */
object ChpParser {

    /** Center code -> friendly name. */
    val CENTERS: Map<String, String> = mapOf(
        "BCCC" to "Border", "BFCC" to "Bakersfield", "BSCC" to "Barstow", "BICC" to "Bishop",
        "CHCC" to "Chico", "ECCC" to "El Centro", "FRCC" to "Fresno", "GGCC" to "Golden Gate",
        "GGHB" to "Golden Gate", "HMCC" to "Humboldt", "ICCC" to "Indio", "INCC" to "Inland",
        "LACC" to "Los Angeles", "LAHB" to "Los Angeles", "MRCC" to "Merced", "MYCC" to "Monterey",
        "OCCC" to "Orange County", "RDCC" to "Redding", "SACC" to "Sacramento",
        "SAHB" to "Sacramento", "SCCC" to "Stockton", "SKCCSTCC" to "Stockton",
        "SLCC" to "San Luis Obispo", "SUCC" to "Susanville", "TKCC" to "Truckee",
        "UKCC" to "Ukiah", "VTCC" to "Ventura", "YKCC" to "Yreka",
    )

    /**
     * Only the opening tag's position and ID are needed to assign logs to centers.
     */
    private val center = Regex("<Center\\s+ID\\s*=\\s*\"([^\"]*)\"")
    /**
     * Non-greedy with DOT_MATCHES_ALL, so a body may span lines and ends at the first </Log>.
     */
    private val log = Regex("<Log\\s+ID\\s*=\\s*\"([^\"]*)\"\\s*>(.*?)</Log>", RegexOption.DOT_MATCHES_ALL)

    /**
     * Takes the first occurrence only, strips optional surrounding quotes and gives "" when the
     * tag is absent. unescape replaces &amp; last, so "&amp;lt;" yields "&lt;", not "<".
     */
    private fun field(body: String, tag: String): String =
        Regex("<$tag>\\s*\"?(.*?)\"?\\s*</$tag>", RegexOption.DOT_MATCHES_ALL)
            .find(body)?.groupValues?.get(1)?.let { unescape(it).trim() } ?: ""

    /** XML entity decoding shared by field() and the incident details. */
    private fun unescape(s: String): String = s
        .replace("&lt;", "<").replace("&gt;", ">")
        .replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&")

    // SimpleDateFormat carries mutable state, so a fresh instance is built on each use.
    private fun timeFmt() = SimpleDateFormat("MMM d yyyy h:mma", Locale.US)
        .apply { timeZone = PACIFIC; isLenient = false }

    /** "May 22 2026  2:03PM" (Pacific Time) -> epoch ms. */
    fun parseTime(s: String): Long? = runCatching {
        // Runs of whitespace are collapsed first so padded hours still match the pattern;
        // non-lenient parse errors become null.
        timeFmt().parse(s.replace(Regex("\\s+"), " ").trim())?.time
    }.getOrNull()

    /**
     * LATLON is "latDeg*1e6:lonMagnitudeDeg*1e6" and the longitude is
     * stored without a minus sign, so we sign it ourselves and reject anything
     * outside California.
     */
    fun parseLatLon(s: String): Pair<Double, Double>? {
        val parts = s.split(':')
        if (parts.size != 2) return null
        val lat = parts[0].trim().toLongOrNull() ?: return null
        val lonMag = parts[1].trim().toLongOrNull() ?: return null
        // e.g. "37774929:122419416" gives 37.774929, -122.419416; abs also turns an already
        // negative longitude into the same west value.
        if (lat == 0L || lonMag == 0L) return null // zero means no position
        val latD = lat / 1e6
        val lonD = -abs(lonMag / 1e6)
        return if (inCa(latD, lonD)) latD to lonD else null
    }

    fun kindOf(type: String): TrafficKind {
        val u = type.lowercase(Locale.ROOT)
        // The first matching branch wins, so a type mentioning both collision and fire is a CRASH.
        return when {
            "collision" in u || u.startsWith("2000") || "hit and run" in u || "hit & run" in u -> TrafficKind.CRASH
            "closure" in u || u.startsWith("sig") -> TrafficKind.CLOSURE
            "hazard" in u || "fire" in u || "fog" in u || "road/weather" in u ||
                "animal" in u || "debris" in u || "spill" in u || "flood" in u ||
                "wind" in u || "snow" in u || "disabled" in u || u.startsWith("1125") -> TrafficKind.HAZARD
            else -> TrafficKind.OTHER
        }
    }

    fun parse(xml: String): List<TrafficItem> {
        // For any <Log>, the most recently opened <Center> before it is its owner,
        // so no nested-block parsing is needed. Duplicate ids are merged here.
        val centers = center.findAll(xml).map { it.range.first to it.groupValues[1] }.toList()
        val out = LinkedHashMap<String, TrafficItem>()
        for (m in log.findAll(xml)) {
            val id = m.groupValues[1]
            val body = m.groupValues[2]
            // Offsets are compared strictly; a log before any <Center> gets center "" and id
            // "chp::<log id>".
            val c = centers.lastOrNull { it.first < m.range.first }?.second ?: ""

            val type = field(body, "LogType")
            val kind = kindOf(type)
            val latLon = parseLatLon(field(body, "LATLON"))

            // Removes an uppercase or digit prefix ending in a dash, e.g. "AB12-Text" becomes
            // "Text". If nothing remains, the full type is kept.
            val code = field(body, "LogType")
                .replace(Regex("^[0-9A-Z]+-"), "").ifEmpty { field(body, "LogType") }
            val loc = field(body, "LocationDesc")
            val road = field(body, "Location")
            val dir = field(body, "Area")
            val dets = Regex("<IncidentDetail>\\s*\"?(.*?)\"?\\s*</IncidentDetail>", RegexOption.DOT_MATCHES_ALL)
                .findAll(body).map { unescape(it.groupValues[1]).trim() }.filter { it.isNotEmpty() }.toList()

            // Location first, then LocationDesc unless it repeats Location, then Area.
            val desc = listOfNotNull(
                road,
                loc.takeIf { it.isNotEmpty() && !it.equals(road, ignoreCase = true) },
                dir.takeIf { it.isNotEmpty() },
            ).filter { it.isNotEmpty() }.joinToString(" · ")

            // Log number with center name, raw CHP code, then up to three incident notes.
            val area = CENTERS[c] ?: c
            val dets3 = dets.take(3)
            val details = buildList {
                add("CHP log $id ($area center)")
                add("CHP code: $type")
                dets3.forEach { add("Note: $it") }
            }.joinToString("\n")

            // A repeated key replaces the earlier item, but LinkedHashMap keeps that key's first
            // position in the output order.
            out["chp:$c:$id"] = TrafficItem(
                id = "chp:$c:$id",
                kind = kind,
                source = TrafficSource.CHP,
                title = code,
                location = desc,
                detail = details,
                lat = latLon?.first,
                lon = latLon?.second,
                timeMs = parseTime(field(body, "LogTime")),
            )
        }
        return out.values.toList()
    }
}
