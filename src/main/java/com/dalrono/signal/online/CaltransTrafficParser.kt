/*
 * Converts three JSON feed bodies (lane closures, chain controls and message signs) into lists of
 * TrafficItem. Each public function reads the top-level "data" array and takes one nested object
 * from each entry. It drops entries that are missing, out of service or not currently reportable,
 * then builds the title, location and detail strings and an id from district and index. The
 * private helpers str, obj and pos are shared by all three, and no state is kept between calls.
 * Malformed text or a missing "data" array makes the org.json calls throw, so callers must catch.
 */
package com.dalrono.signal.online

import java.text.SimpleDateFormat
import java.util.Locale
import org.json.JSONObject

object CaltransTrafficParser {
    /**
     * Missing keys yield an empty string, so the equality checks below need no null handling.
     */
    private fun JSONObject.str(k: String) = optString(k, "").trim()
    /**
     * Falling back to a fresh empty object lets chained lookups such as obj("a").obj("b").str("c")
     * end in an empty string instead of a null.
     */
    private fun JSONObject.obj(k: String): JSONObject = optJSONObject(k) ?: JSONObject()

    /**
     * Returns both coordinates or neither: lat "34.1" with lon "" gives (null, null), and a pair
     * that inCa rejects is discarded the same way.
     */
    private fun pos(lat: String, lon: String): Pair<Double?, Double?> {
        val la = lat.toDoubleOrNull() ?: return null to null
        val lo = lon.toDoubleOrNull() ?: return null to null
        return if (inCa(la, lo)) la to lo else null to null
    }

    /** "yyyy-MM-dd" + "HH:mm:ss" Pacific wall-clock -> epoch ms. */
    private fun dateTime(date: String, time: String): Long? = runCatching {
        // A new formatter is built per call because SimpleDateFormat is not thread-safe.
        val f = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        f.timeZone = PACIFIC
        // Strict parsing rejects out-of-range fields such as month 13 instead of rolling them
        // over; empty inputs make parse throw, and runCatching turns that into null.
        f.isLenient = false
        f.parse("$date $time")?.time
    }.getOrNull()

    /** LCS Closure List -> lane closures / full closures active now. */
    fun laneClosures(text: String, nowMs: Long): List<TrafficItem> {
        val data = JSONObject(text).getJSONArray("data")
        return (0 until data.length()).mapNotNull { i ->
            val lcs = data.optJSONObject(i)?.optJSONObject("lcs") ?: return@mapNotNull null
            val closure = lcs.obj("closure")
            val ts = closure.obj("closureTimestamp")
            // The feed gives epoch seconds, so "1000" becomes 1,000,000 ms; an entry without a
            // parsable start is dropped.
            val startMs = ts.str("closureStartEpoch").toLongOrNull()?.times(1000) ?: return@mapNotNull null
            val indefinite = ts.str("isClosureEndIndefinite") == "true"
            val endMs = ts.str("closureEndEpoch").toLongOrNull()?.times(1000)
            // Keeps only closures active at nowMs: with now=5000, start=4000 and end=4500, the
            // entry is dropped as already ended.
            if (startMs > nowMs) return@mapNotNull null
            // A closure that is not indefinite but has no parsable end is dropped too.
            if (!indefinite && (endMs == null || endMs < nowMs)) return@mapNotNull null
            // Entries flagged with code 1098 or 1022 are never listed.
            if (closure.obj("code1098").str("isCode1098") == "true") return@mapNotNull null
            if (closure.obj("code1022").str("isCode1022") == "true") return@mapNotNull null
            // 1097 set means the closure is reported in place; without it the closure is only scheduled.
            val inPlace = closure.obj("code1097").str("isCode1097") == "true"
            val begin = lcs.obj("location").obj("begin")
            val end = lcs.obj("location").obj("end")
            val (lat, lon) = pos(begin.str("beginLatitude"), begin.str("beginLongitude"))
            // The case-insensitive "Full" check decides both the title form and CLOSURE versus
            // LANE_CLOSURE.
            val full = closure.str("typeOfClosure").equals("Full", ignoreCase = true)
            val route = begin.str("beginRoute")
            val dir = lcs.obj("location").str("travelFlowDirection")
            val lanes = closure.str("lanesClosed")
            val total = closure.str("totalExistingLanes")
            val title = if (full) {
                "${closure.str("facility").ifEmpty { "Road" }} fully closed"
            } else {
                // The lane count is omitted when it is "All" or either number is blank; lanes "2"
                // with total "4" gives "2 of 4 lanes".
                val lanePart = if (lanes.isNotEmpty() && total.isNotEmpty() && lanes != "All")
                    "$lanes of $total lanes" else null
                // The type "Lane" is suppressed, so facility "Ramp", type "Lane" and 1 of 2 lanes
                // gives "Ramp · 1 of 2 lanes"; all parts blank gives "Lane closure".
                val t = closure.str("typeOfClosure").takeIf { !it.equals("Lane", true) }
                listOf(closure.str("facility"), t, lanePart).filter { !it.isNullOrEmpty() }
                    .joinToString(" · ").ifEmpty { "Lane closure" }
            }
            // The begin and end names pass through distinct, so a closure that starts and ends at
            // the same named place shows that name once.
            val location = listOf(
                "$route $dir".trim(),
                listOf(begin.str("beginLocationName"), end.str("endLocationName"))
                    .filter { it.isNotEmpty() }.distinct().joinToString(" to "),
                begin.str("beginNearbyPlace"),
            ).filter { it.isNotEmpty() }.joinToString(" · ")
            val detail = buildString {
                append(if (inPlace) "Status: closure reported in place (1097)"
                       else "Status: scheduled for now (not confirmed in place)")
                if (lanes.isNotEmpty() && !full) append("\nLanes closed: $lanes${if (total.isNotEmpty()) " of $total" else ""}")
                closure.str("typeOfWork").takeIf { it.isNotEmpty() }?.let { append("\nWork: $it") }
                // Delay as the feed itself reports it.
                closure.str("estimatedDelay").takeIf { it.isNotEmpty() && it != "Not Reported" }
                    ?.let { append("\nEstimated delay (as reported): $it") }
            }
            // untilMs is null for indefinite closures even when the feed also carries an end
            // epoch.
            TrafficItem(
                id = "lcs:${begin.str("beginDistrict")}:${lcs.str("index")}",
                kind = if (full) TrafficKind.CLOSURE else TrafficKind.LANE_CLOSURE,
                source = TrafficSource.LANES,
                title = title, location = location, detail = detail,
                lat = lat, lon = lon, timeMs = startMs, untilMs = if (indefinite) null else endMs,
            )
        }
    }

    /** Chain Control -> active chain requirements. */
    fun chainControls(text: String): List<TrafficItem> {
        val data = JSONObject(text).getJSONArray("data")
        return (0 until data.length()).mapNotNull { i ->
            val cc = data.optJSONObject(i)?.optJSONObject("cc") ?: return@mapNotNull null
            // Only an explicit "false" drops a station; a missing inService field keeps it.
            if (cc.str("inService") == "false") return@mapNotNull null
            val status = cc.obj("statusData").str("status")
            // Blank, "R-0" and "Not Reported" statuses produce no item.
            if (status.isEmpty() || status == "R-0" || status.equals("Not Reported", true))
                return@mapNotNull null
            val loc = cc.obj("location")
            val (lat, lon) = pos(loc.str("latitude"), loc.str("longitude"))
            val ts = cc.obj("statusData").obj("statusTimestamp")
            // timeMs is null when the status date or time is missing or unparsable.
            TrafficItem(
                id = "cc:${loc.str("district")}:${cc.str("index")}",
                kind = TrafficKind.CHAIN,
                source = TrafficSource.CHAINS,
                title = "Chain control $status",
                location = listOf("${loc.str("route")} ${loc.str("direction")}".trim(),
                    loc.str("locationName"), loc.str("nearbyPlace"))
                    .filter { it.isNotEmpty() }.joinToString(" · "),
                detail = cc.obj("statusData").str("statusDescription"),
                lat = lat, lon = lon,
                timeMs = dateTime(ts.str("statusDate"), ts.str("statusTime")),
            )
        }
    }

    /** Digital Message Signs -> non-blank boards. */
    fun messageSigns(text: String): List<TrafficItem> {
        val data = JSONObject(text).getJSONArray("data")
        return (0 until data.length()).mapNotNull { i ->
            val cms = data.optJSONObject(i)?.optJSONObject("cms") ?: return@mapNotNull null
            // As with chain controls, only an explicit "false" excludes a sign.
            if (cms.str("inService") == "false") return@mapNotNull null
            val message = cms.obj("message")
            val display = message.str("display")
            if (display.equals("Blank", true) || display.equals("Not Reported", true)) return@mapNotNull null
            // Each phase's three lines are joined with " / " after blanks are removed, so "A", ""
            // and "B" give "A / B"; empty phases are dropped and identical phases collapse to one.
            val lines = listOf("phase1", "phase2").map { p ->
                val ph = message.obj(p)
                (1..3).map { ph.str("${p}Line$it") }.filter { it.isNotEmpty() }.joinToString(" / ")
            }.filter { it.isNotEmpty() }.distinct()
            // A sign whose phases all turn out empty is skipped even if its display value passed
            // the check above.
            if (lines.isEmpty()) return@mapNotNull null
            val loc = cms.obj("location")
            val (lat, lon) = pos(loc.str("latitude"), loc.str("longitude"))
            val ts = message.obj("messageTimestamp")
            // The title shows only the first phase, while the detail joins every distinct phase
            // with "  ||  ".
            TrafficItem(
                id = "cms:${loc.str("district")}:${cms.str("index")}",
                kind = TrafficKind.SIGN,
                source = TrafficSource.SIGNS,
                title = "Sign: ${lines.first()}",
                location = listOf("${loc.str("route")} ${loc.str("direction")}".trim(),
                    loc.str("nearbyPlace"))
                    .filter { it.isNotEmpty() }.joinToString(" · "),
                detail = "Sign text: ${lines.joinToString("  ||  ")}\nSign: ${loc.str("locationName")}",
                lat = lat, lon = lon,
                timeMs = dateTime(ts.str("messageDate"), ts.str("messageTime")),
            )
        }
    }
}
