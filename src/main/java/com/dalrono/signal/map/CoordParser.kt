/*
 * Turns free text from the location search into a CoordParse result: Ok with latitude and
 * longitude, Invalid with a message for the user, or NotCoordinates when the text doesn't look
 * like a coordinate attempt. parse first tries urlPatterns on link-like input. It then screens by
 * allowed characters and number count, cuts the text in two with split, and reads each half with
 * half into a signed value plus an optional axis. It orders the pair by hemisphere letter and
 * range-checks it in checked. The helpers keep no state between calls.
 */
package com.dalrono.signal.map

import java.util.Locale
import kotlin.math.abs

/**
 * Tolerant offline parser for coordinate/place strings typed into the location
 * search. Pure Kotlin (no Android dependencies).
 *
 * Supports decimal degrees ("34.0522, -118.2437"), Google-style DMS
 * ("37°46'30\"N 122°25'10\"W"), loose punctuation ("37.7 -122.4"), geo: URIs,
 * and offline coordinates pasted out of maps URLs. Shortened map links and
 * place names are NOT resolved here — they have no extractable coordinates.
 */
object CoordParser {

    fun parse(raw: String): CoordParse {
        val s = raw.trim()
        if (s.isEmpty()) return CoordParse.NotCoordinates

        // URLs / geo: links: pull coordinates straight out when they're there.
        if (s.startsWith("geo:", true) || s.startsWith("http", true) || s.contains("maps", true)) {
            // The first pattern that matches wins. Text that only contains "maps" and matches no
            // pattern falls through to the plain-text path below.
            for (p in urlPatterns) {
                p.find(s)?.let {
                    return checked(it.groupValues[1].toDouble(), it.groupValues[2].toDouble())
                }
            }
            if (s.startsWith("geo:", true)) {
                return CoordParse.Invalid("That geo: link has no usable coordinates.")
            }
            if (s.startsWith("http", true)) {
                return CoordParse.Invalid(
                    "That link doesn't contain coordinates EzRadar can read offline " +
                        "(short links can't be opened without internet). In your maps " +
                        "app, copy the coordinates instead."
                )
            }
        }

        // Only treat it as an attempted coordinate if it looks like one.
        if (!coordChars.matches(s)) return CoordParse.NotCoordinates
        // Counts numeric runs, so "12.5" counts once; input such as "N 12.5" is treated as
        // NotCoordinates.
        val digitTokens = Regex("\\d+(?:\\.\\d+)?").findAll(s).count()
        if (digitTokens < 2) return CoordParse.NotCoordinates

        val (h1, h2) = split(s) ?: return CoordParse.Invalid(
            "Couldn't tell latitude from longitude. Use e.g. 34.0522, -118.2437 (use a dot for decimals)."
        )
        val a = half(h1) ?: return CoordParse.Invalid("Couldn't read \"${h1.trim()}\".")
        val b = half(h2) ?: return CoordParse.Invalid("Couldn't read \"${h2.trim()}\".")
        a.error?.let { return CoordParse.Invalid(it) }
        b.error?.let { return CoordParse.Invalid(it) }
        // 'Y' comes from N/S and 'X' from E/W (see half), so two letters of the same kind leave no
        // way to decide which value is latitude.
        if ((a.axis == 'Y' && b.axis == 'Y') || (a.axis == 'X' && b.axis == 'X')) {
            return CoordParse.Invalid("Both values have the same kind of letter (N/S or E/W). Use one N/S and one E/W.")
        }
        // A value lettered E/W, or a second value lettered N/S, puts the pair in swapped order:
        // "122W, 37N" gives lat 37.0, lon -122.0. With no letters, the first value is latitude.
        val (lat, lon) = if (a.axis == 'X' || b.axis == 'Y') b.value to a.value else a.value to b.value
        return checked(lat, lon)
    }

    private class Half(val value: Double, val axis: Char?, val error: String? = null)

    private fun checked(lat: Double, lon: Double): CoordParse {
        if (lat.isNaN() || lon.isNaN()) return CoordParse.Invalid("Not a number.")
        if (abs(lat) > 90.0) {
            // If longitude would fit as a latitude, it offers the swapped pair: "-118.2, 34.0"
            // suggests "34.00000, -118.20000".
            if (abs(lon) <= 90.0) {
                return CoordParse.Invalid(
                    "Latitude must be between -90 and 90 (order is latitude, longitude). Did you mean ${fmt(lon)}, ${fmt(lat)}?"
                )
            }
            return CoordParse.Invalid("Latitude must be between -90 and 90.")
        }
        if (abs(lon) > 180.0) return CoordParse.Invalid("Longitude must be between -180 and 180.")
        return CoordParse.Ok(lat, lon)
    }

    /**
     * Exactly one comma or semicolon splits there. More than one gives null, so decimal commas
     * such as "34,05, -118,24" fail. Without separators, the two regexes split after a trailing
     * letter ("40 45N 73 59W" gives "40 45N" and "73 59W") or before a leading one ("N40 W73").
     */
    private fun split(s: String): Pair<String, String>? {
        val seps = Regex("[,;]").findAll(s).toList()
        if (seps.size == 1) {
            return s.substring(0, seps[0].range.first) to s.substring(seps[0].range.last + 1)
        }
        if (seps.size > 1) return null
        // Hemisphere letters at the seam ("40 45N 73 59W") when there's no comma.
        Regex("^(\\s*[NSEWnsew]?[^NSEWnsew]+[NSEWnsew])\\s+(.+)$").find(s)?.let {
            return it.groupValues[1] to it.groupValues[2]
        }
        Regex("^(\\s*[NSEWnsew][^NSEWnsew]+?)\\s+([NSEWnsew].+)$").find(s)?.let {
            return it.groupValues[1] to it.groupValues[2]
        }
        // Two plain decimals separated by whitespace: "37.78 -122.42".
        val trimmed = s.trim()
        val whitespace = trimmed.split(Regex("\\s+"))
        // Both tokens must be plain signed decimals, optionally with a degree sign; "37 46 122 25"
        // has four tokens and yields null.
        if (whitespace.size == 2 && whitespace.all { it.matches(Regex("[+\\-]?\\d+(?:\\.\\d+)?°?")) }) {
            return whitespace[0] to whitespace[1]
        }
        return null
    }

    /**
     * Reads up to three numbers as degrees, minutes and seconds: "37°46'30\"" gives 37 + 46/60 +
     * 30/3600 = 37.775. It returns null for text it cannot read, and a Half carrying an error for
     * rules the user broke.
     */
    private fun half(h: String): Half? {
        val str = h.trim()
        val letters = str.filter { it.uppercaseChar() in "NSEW" }.uppercase()
        if (letters.length > 1) return Half(0.0, null, "Use one hemisphere letter per value.")
        val axis = letters.firstOrNull()
        var body = str.filterNot { it.uppercaseChar() in "NSEW" }.trim()
        val negative = body.startsWith("-")
        val nums = Regex("\\d+(?:\\.\\d+)?").findAll(body).map { it.value }.toList()
        if (nums.isEmpty() || nums.size > 3) return null
        // Only a single leading minus is allowed; any other minus makes the half unreadable.
        if (body.count { it == '-' } > (if (negative) 1 else 0)) return null
        for (n in nums.dropLast(1)) {
            if (n.contains('.')) return Half(0.0, null, "Only the last of degrees/minutes/seconds may have decimals.")
        }
        val d = nums[0].toDouble()
        val m = nums.getOrNull(1)?.toDouble() ?: 0.0
        val sec = nums.getOrNull(2)?.toDouble() ?: 0.0
        if (m >= 60.0 || sec >= 60.0) return Half(0.0, null, "Minutes and seconds must be below 60.")
        var value = d + m / 60 + sec / 3600
        if (negative && axis in setOf('N', 'E')) {
            return Half(0.0, null, "\"$str\" has both a minus sign and $axis. Use one or the other.")
        }
        // "122°25'10\"W" becomes -(122 + 25/60 + 10/3600), about -122.41944.
        if (negative || axis == 'S' || axis == 'W') value = -value
        val ax = when (axis) {
            'N', 'S' -> 'Y'
            'E', 'W' -> 'X'
            else -> null
        }
        return Half(value, ax)
    }

    /**
     * Each pattern captures latitude in group 1 and longitude in group 2, as parse expects.
     */
    private val urlPatterns = listOf(
        // Google Maps /@lat,lon,zoom/
        Regex("[@](-?\\d+(?:\\.\\d+)?),(-?\\d+(?:\\.\\d+)?)(?:[,/z]|$)"),
        // ?q=36.1,-115.1  /  ?ll=  /  ?query=lat,lon  /  ?center=  /  ?destination=
        Regex("[?&](?:q|ll|query|center|destination)=(-?\\d+(?:\\.\\d+)?)(?:,|%2C)\\s*(-?\\d+(?:\\.\\d+)?)(?:[&#(]|$)", RegexOption.IGNORE_CASE),
        Regex("^geo:\\s*(-?\\d+(?:\\.\\d+)?)\\s*,\\s*(-?\\d+(?:\\.\\d+)?)(?:[,;?].*)?$", RegexOption.IGNORE_CASE),
    )

    /**
     * Accepts the prime and quote variants that maps apps paste for minutes and seconds, besides
     * ASCII marks.
     */
    private val coordChars = Regex("^[\\s\\d.,;:°º'’′\"”″+\\-NSEWnsew]+$")

    /** Five decimals with a dot as the decimal separator, whatever the device locale. */
    fun fmt(v: Double): String = String.format(Locale.US, "%.5f", v)
}
