package com.dalrono.signal.online

import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId

import org.json.JSONArray
import org.json.JSONObject

/** Parses an ISO offset or naive Pacific timestamp to epoch ms; null when absent or unparseable. */
fun isoMs(s: String?): Long? {
    val text = s?.trim()?.takeUnless { it.isEmpty() || it == "null" } ?: return null
    // An offset timestamp is tried first. Text without an offset is read as America/Los_Angeles
    // local time, with daylight saving applied.
    return runCatching { OffsetDateTime.parse(text).toInstant().toEpochMilli() }.getOrNull()
        ?: runCatching { LocalDateTime.parse(text).atZone(PACIFIC_ZONE).toInstant().toEpochMilli() }.getOrNull()
}

internal val PACIFIC_ZONE: ZoneId = ZoneId.of("America/Los_Angeles")

/** Trimmed string value; empty when the key is missing or null. */
internal fun JSONObject.s(k: String): String {
    // isNull is checked first because optString renders a JSON null as the text "null". isNull is
    // also true for a missing key.
    return if (isNull(k)) "" else optString(k, "").trim()
}

internal fun JSONObject.o(k: String): JSONObject {
    // A missing or non-object value yields an empty object, so chained lookups need no null
    // checks.
    return optJSONObject(k) ?: JSONObject()
}

/**
 * Reading through optString lets numbers stored as strings parse too. Non-numeric text gives null.
 */
internal fun JSONObject.d(k: String): Double? =
    if (has(k) && !isNull(k)) optString(k, "").trim().toDoubleOrNull() else null

/**
 * XML→JSON quirk: one child flattens to a bare object, several to an array
 * under the key, none to an empty self-closing element. This unwraps all three
 * to a list of child objects.
 */
fun xmlList(
    any: Any?,
    itemName: String,
): List<JSONObject> =
    when (any) {
        is JSONArray ->
            buildList {
                for (i in 0 until any.length()) {
                    val element = any.opt(i)
                    // A wrapper whose only key is itemName is unwrapped recursively.
                    if (element is JSONObject && element.length() == 1 && element.has(itemName)) {
                        addAll(xmlList(element.opt(itemName), itemName))
                    } else {
                        // Array elements that are not objects are dropped.
                        addAll(listOfNotNull(element as? JSONObject))
                    }
                }
            }
        is JSONObject -> if (any.has(itemName)) xmlList(any.opt(itemName), itemName) else listOf(any)
        else -> emptyList()
    }

/** The point, when both coordinates are present and inside the box. */
internal fun pt(
    lat: Double?,
    lon: Double?,
    box: GeoBox,
): Pair<Double, Double>? = if (lat != null && lon != null && box.contains(lat, lon)) lat to lon else null

/**
 * Downsamples evenly and keeps the first and last points. For example, with 321 points and max
 * 160, index = i*320/159, giving 0, 2, 4, … 320.
 */
private fun thin(
    p: List<Pair<Double, Double>>,
    max: Int = 160,
): List<Pair<Double, Double>> =
    if (p.size <= max) {
        p
    } else {
        (0 until max).map {
            // Long arithmetic keeps it*(size-1) from overflowing Int.
            p[(it.toLong() * (p.size - 1) / (max - 1)).toInt()]
        }
    }

private fun clip(
    s: String,
    n: Int = 600,
): String {
    val t = s.replace(Regex("\\s+"), " ").trim()
    // The result is at most n chars: n-1 chars plus an ellipsis.
    return if (t.length <= n) t else t.take(n - 1) + "…"
}

/**
 * One mile is exactly 1.609344 km. For example, 100 km/h gives 62.14, which rounds to 62 mph.
 */
internal fun kph2mph(k: Double): Long = Math.round(k / 1.609344)

/** Lane-impact flag → label, e.g. "all-lanes-open" → "All lanes open"; null for empty or unknown. */
internal fun impactLabel(v: String): String? =
    when (v) {
        "", "unknown" -> null
        "all-lanes-closed" -> "All lanes closed"
        "some-lanes-closed" -> "Some lanes closed"
        "some-lanes-closed-split" -> "Lanes split"
        "some-lanes-closed-merge-left" -> "Lanes closed, merge left"
        "some-lanes-closed-merge-right" -> "Lanes closed, merge right"
        "all-lanes-open-shift-left" -> "Lanes shifted left"
        "all-lanes-open-shift-right" -> "Lanes shifted right"
        "alternating-one-way" -> "Alternating one-way"
        "temporary-traffic-signal" -> "Temporary signal"
        "flagging" -> "Flagging"
        "all-lanes-open" -> "All lanes open"
        else -> v.replace('-', ' ').replaceFirstChar { c -> c.uppercase() }
    }
