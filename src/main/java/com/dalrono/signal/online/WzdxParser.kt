/*
 * Turns the text of a WZDx GeoJSON FeatureCollection into work-zone TrafficItem entries, paired
 * with the feed's update time. parse makes one pass over the features. For each one it reads the
 * details from core_details, or from properties when that object is absent. It drops features that
 * are not work zones, that are completed or cancelled, that are not active at nowMs, or that yield
 * no points. Each remaining feature becomes one item, anchored at its middle point, and keeps a
 * path only when it has two or more points.
 */
package com.dalrono.signal.online

import org.json.JSONArray
import org.json.JSONObject

/**
 * Work Zone Data Exchange feeds (GeoJSON producer format). Robust to disagreeing field names:
 * details under core_details or flat in properties, worker presence as a worker_presence object
 * or a workers_present flag, roads as a road_names array or a single road_name.
 */
object WzdxParser {

    /** Parse a WZDx FeatureCollection → the feed's update_date + active work zones in [box]. */
    fun parse(
        text: String, source: TrafficSource,
        nowMs: Long, box: GeoBox,
    ): Pair<Long?, List<TrafficItem>> {
        // Malformed text makes JSONObject throw, and the exception reaches the caller instead of
        // producing an empty result.
        val root = JSONObject(text)
        // Either header name is accepted, and the same object also supplies the version shown in
        // each item's detail.
        val feedInfo = root.optJSONObject("feed_info") ?: root.optJSONObject("road_event_feed_info")
        val updateMs = isoMs(feedInfo?.s("update_date"))
        val features = root.optJSONArray("features") ?: JSONArray()
        val items = ArrayList<TrafficItem>()
        for (fi in 0 until features.length()) {
            val feature = features.optJSONObject(fi) ?: continue
            val props = feature.o("properties")
            // Falling back to props lets flat feeds go through the same lookups.
            val core = props.optJSONObject("core_details") ?: props
            // Type gate: only messages that actually describe a work zone, if a type is given.
            val eventType = core.s("event_type")
            // A missing event_type passes this check, so untyped features are kept.
            if (eventType.isNotEmpty() && eventType != "work-zone") continue
            if (props.s("event_status") in setOf("completed", "cancelled")) continue
            val start = isoMs(props.s("start_date"))
            val end = isoMs(props.s("end_date"))
            // A missing start or end leaves that side open, so a feature with no start whose end
            // is an hour after nowMs is kept.
            if (start != null && start > nowMs) continue      // not yet active
            if (end != null && end < nowMs) continue          // expired
            // Only arrays of coordinate pairs yield points, so a Point geometry, whose entries are
            // bare numbers, ends up empty and is skipped.
            val lines = feature.o("geometry").optJSONArray("coordinates") ?: continue
            // GeoJSON stores longitude first, so index 1 is passed as the latitude; a missing or
            // non-numeric value becomes NaN and then null.
            val pts = (0 until lines.length()).mapNotNull { i ->
                lines.optJSONArray(i)?.let { c ->
                    pt(c.optDouble(1, Double.NaN).takeIf { !it.isNaN() },
                        c.optDouble(0, Double.NaN).takeIf { !it.isNaN() }, box)
                }
            }
            if (pts.isEmpty()) continue                       // no points inside the box
            val roads = core.optJSONArray("road_names")?.let { ra ->
                (0 until ra.length()).map { ra.optString(it).trim() }.filter { it.isNotEmpty() }
            } ?: listOf(props.s("road_name")).filter { it.isNotEmpty() }
            val dir = core.s("direction").takeIf { it.isNotEmpty() && it != "unknown" }
            val impact = impactLabel(props.s("vehicle_impact"))
            // If worker_presence exists but lacks are_workers_present, the result is false and the
            // flat flag is never read.
            val workers = props.optJSONObject("worker_presence")?.optBoolean("are_workers_present")
                ?: props.optBoolean("workers_present", false) // flat-field variant
            val speedKph = props.optDouble("reduced_speed_limit_kph", 0.0).takeIf { it > 0 }
            // With no id anywhere, the feature at index 4 gets the id "<source name>:4".
            val id = feature.s("id").ifEmpty {
                props.s("road_event_id").ifEmpty { core.s("road_event_id") }
            }.ifEmpty { fi.toString() }
            // The anchor is pts[size / 2], so five points give pts[2] and four points give pts[2]
            // as well.
            items += TrafficItem(
                id = "${source.name}:$id",
                kind = TrafficKind.WORK_ZONE, source = source,
                title = listOfNotNull("Work zone",
                    impact).joinToString(" · "),
                location = listOfNotNull(roads.joinToString(" / ").ifEmpty { null }, dir,
                    props.s("beginning_cross_street").takeIf { it.isNotEmpty() }
                        ?.let { "at $it" }).joinToString(" · "),
                detail = listOfNotNull(
                    core.s("description").takeIf { it.isNotEmpty() }?.let(::clip),
                    "Workers present (as reported)".takeIf { workers },
                    speedKph?.let { "Reduced speed limit: ${kph2mph(it)} mph (as reported)" },
                    "No end date given".takeIf { end == null },
                    "WZDx${feedInfo?.s("version")?.takeIf { it.isNotEmpty() }?.let { " v$it" }.orEmpty()} · source " +
                        core.s("data_source_id").ifEmpty { "n/a" },
                ).joinToString("\n"),
                lat = pts[pts.size / 2].first, lon = pts[pts.size / 2].second,
                timeMs = start, untilMs = end,
                path = if (pts.size >= 2) thin(pts) else null,
            )
        }
        return updateMs to items
    }
}
