package com.dalrono.signal.online

import java.net.URL
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.util.Locale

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

// The same three in call form, as OdotParser uses them.
@JvmName("sOf") internal fun s(o: JSONObject, k: String): String = o.s(k)
@JvmName("oOf") internal fun o(o: JSONObject, k: String): JSONObject = o.o(k)
@JvmName("dOf") internal fun d(o: JSONObject, k: String): Double? = o.d(k)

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
internal fun thin(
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

internal fun clip(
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

/**
 * Lazy state-feed runner. A state's feed only runs when a shown viewport
 * intersects one of its view boxes, and is fetched again only once its
 * minimum age has elapsed.
 *
 * Adding a state = one entry in [FEEDS]; fetch, parse, cadence and keys are
 * handled by the generic runner here.
 */
object StateFeeds {

    /**
     * Selects which key supplier [load] calls and how the key is sent: ODOT as request headers, CT
     * and NY as a host-bound apiKey.
     */
    enum class Auth { NONE, ODOT, CT, NY }

    /** Per-host pause after a rate-limited response. */
    const val RATE_LIMIT_BACKOFF_MS = 15 * 60_000L

    /**
     * A parse result with a null first value falls back to the response's Last-Modified time; a
     * null item list is cached as an entry with no items.
     */
    data class Feed(
        val src: TrafficSource,
        val url: String,
        val purpose: Purpose,
        val minAgeMs: Long,
        val box: GeoBox,
        val state: String,
        val auth: Auth,
        /** Sub-regions that trigger this feed (e.g. NY upstate + NYC). Null → [box]. */
        val viewBoxes: List<GeoBox>? = null,
        val timeoutMs: Int = 30_000,
        /** → (server as-of time?, items). Throwing = unrecognised body. */
        val parse: (String, Long) -> Pair<Long?, List<TrafficItem>?>,
    ) {
        /**
         * A feed triggers on any one of its views, so a NY viewport touching only a sub-region
         * still loads the whole-state feed.
         */
        val views: List<GeoBox> get() = viewBoxes ?: listOf(box)
    }

    /**
     * Lowercased so backoff keys match across URL spellings; an unparseable URL uses the whole
     * string as its key.
     */
    private fun host(url: String): String =
        runCatching { URL(url).host.lowercase(Locale.ROOT) }.getOrDefault(url)

    /**
     * One ordered registry row: state box + cadence + parser + metadata. Adding
     * a state = one row (plus its `StateBoxes.X` constant).
     */
    val FEEDS = listOf(
        // ── Oregon (ODOT, key) ───────────────────────────────────────────
        Feed(TrafficSource.OR_INCIDENTS, "https://api.odot.state.or.us/tripcheck/Incidents", Purpose.TRAFFIC_OREGON, 240_000, StateBoxes.OREGON, "Oregon", Auth.ODOT, parse = { b, _ -> OdotParser.incidents(b) }),
        Feed(TrafficSource.OR_ROAD, "https://api.odot.state.or.us/tripcheck/RW/Reports", Purpose.TRAFFIC_OREGON, 600_000, StateBoxes.OREGON, "Oregon", Auth.ODOT, parse = OdotParser::roadWeather),
        Feed(TrafficSource.OR_WZ, "https://api.odot.state.or.us/tripcheck/WZDx/Activities", Purpose.TRAFFIC_OREGON, 600_000, StateBoxes.OREGON, "Oregon", Auth.ODOT, parse = OdotParser::workZones),
        Feed(TrafficSource.OR_CAMS, "https://api.odot.state.or.us/tripcheck/Cctv/Inventory", Purpose.OREGON_CAM_LIST, 24 * 3600_000L, StateBoxes.OREGON, "Oregon", Auth.ODOT, parse = { b, _ -> OdotParser.cameras(b) }),
        // ── WZDx standards feeds ──────────────────────────────────────────
        Feed(TrafficSource.WA_WZ, "https://wzdx.wsdot.wa.gov/api/v4/WorkZoneFeed", Purpose.TRAFFIC_WA_WZ, 600_000, StateBoxes.WASHINGTON, "Washington", Auth.NONE, parse = { b, now -> WzdxParser.parse(b, TrafficSource.WA_WZ, now, StateBoxes.WASHINGTON) }),
        Feed(TrafficSource.ID_WZ, "https://511.idaho.gov/api/wzdx", Purpose.TRAFFIC_ID_WZ, 600_000, StateBoxes.IDAHO, "Idaho", Auth.NONE, parse = { b, now -> WzdxParser.parse(b, TrafficSource.ID_WZ, now, StateBoxes.IDAHO) }),
        // ── Connecticut / New York (TravelIQ; keys required) ──
        Feed(TrafficSource.CT_EVENTS, "https://ctroads.org/api/getevents?format=json", Purpose.TRAFFIC_CT, 240_000, StateBoxes.CONNECTICUT, "Connecticut", Auth.CT, parse = { b, _ -> TravelIqParser.events(b, TrafficSource.CT_EVENTS, StateBoxes.CONNECTICUT, "ct") }),
        Feed(TrafficSource.CT_CAMS, "https://ctroads.org/api/getcameras?format=json", Purpose.CT_CAM_LIST, 24 * 3600_000L, StateBoxes.CONNECTICUT, "Connecticut", Auth.CT, parse = { b, _ -> null to TravelIqParser.cameras(b, TrafficSource.CT_CAMS, StateBoxes.CONNECTICUT, "ctcam", Urls::ctroadsImage) }),
        Feed(TrafficSource.NY_EVENTS, "https://511ny.org/api/GetEvents?format=json", Purpose.TRAFFIC_NY, 240_000, StateBoxes.NEW_YORK, "New York", Auth.NY, viewBoxes = StateBoxes.NEW_YORK_VIEWS, parse = { b, _ -> TravelIqParser.events(b, TrafficSource.NY_EVENTS, StateBoxes.NEW_YORK, "ny") }),
        Feed(TrafficSource.NY_CAMS, "https://511ny.org/api/GetCameras?format=json", Purpose.NY_CAM_LIST, 24 * 3600_000L, StateBoxes.NEW_YORK, "New York", Auth.NY, viewBoxes = StateBoxes.NEW_YORK_VIEWS, parse = { b, _ -> null to TravelIqParser.cameras(b, TrafficSource.NY_CAMS, StateBoxes.NEW_YORK, "nycam", Urls::ny511Image) }),
        // ── Minnesota ──
        Feed(TrafficSource.MN_WZ, "https://mn.carsprogram.org/carsapi_v1/api/wzdx", Purpose.TRAFFIC_MN, 600_000, StateBoxes.MINNESOTA, "Minnesota", Auth.NONE, timeoutMs = 60_000, parse = { b, now -> WzdxParser.parse(b, TrafficSource.MN_WZ, now, StateBoxes.MINNESOTA) }),
        Feed(TrafficSource.MN_INCIDENTS, "https://data.dot.state.mn.us/iris_xml/incident.xml.gz", Purpose.TRAFFIC_MN, 120_000, StateBoxes.MINNESOTA, "Minnesota", Auth.NONE, parse = { b, _ -> MnDotParser.incidents(b) }),
        Feed(TrafficSource.MN_CAMS, "https://data.dot.state.mn.us/iris/camera_pub", Purpose.MN_CAM_LIST, 24 * 3600_000L, StateBoxes.MINNESOTA, "Minnesota", Auth.NONE, parse = { b, _ -> null to MnDotParser.cameras(b) }),
    )

    /**
     * Loads every allowed feed whose views intersect [view], adding its live
     * items to [items] and a per-source entry to [status].
     */
    fun load(
        client: OnlineClient,
        cache: StateFeedCache,
        odotKey: () -> ApiKey?,
        ctKey: () -> ApiKey? = { null },
        nyKey: () -> ApiKey? = { null },
        view: GeoBox?,
        now: Long,
        items: MutableList<TrafficItem>,
        status: MutableMap<TrafficSource, SourceStatus>,
    ) {
        for (feed in FEEDS) {
            // A disallowed purpose leaves no status entry at all for that source.
            if (!client.allowed(feed.purpose)) continue
            // With no viewport, no feed is fetched and every allowed one shows the pan hint.
            if (view == null || feed.views.none { it.intersects(view) }) {
                status[feed.src] = SourceStatus(note = "Pan the map to ${feed.state} to load.")
                continue
            }
            val key: ApiKey? = when (feed.auth) {
                Auth.NONE -> null
                Auth.ODOT -> odotKey()
                Auth.CT -> ctKey()
                Auth.NY -> nyKey()
            }
            // Auth gates (no call): no candidate key yet for a gated feed, or
            // the known-rejected key is still in use.
            if (feed.auth != Auth.NONE && key == null) {
                status[feed.src] = SourceStatus(error = when (feed.auth) {
                    Auth.CT -> NetError.KEY_MISSING_CT.text
                    Auth.NY -> NetError.KEY_MISSING_NY.text
                    else -> NetError.KEY_MISSING.text
                })
                continue
            }
            // The key is non-null here because of the check above. A single rejected fingerprint
            // is kept for all auth types, so supplying a different key lifts the gate without a
            // call.
            if (feed.auth != Auth.NONE && cache.rejectedKey == key!!.fingerprint) {
                status[feed.src] = SourceStatus(error = when (feed.auth) {
                    Auth.CT -> NetError.KEY_REJECTED_CT.text
                    Auth.NY -> NetError.KEY_REJECTED_NY.text
                    else -> NetError.KEY_REJECTED.text
                })
                continue
            }
            // Read before the fetch; it is the fallback whenever this round yields no fresh parse.
            val entry = synchronized(cache) { cache.entries[feed.src] }
            // Shared server backoff for this host: skip entirely, serve what's on hand.
            val h = host(feed.url)
            val backoff = synchronized(cache) { cache.backoffUntil[h] }
            // attemptedAt is not stamped while backed off, so the feed is tried on the first load
            // after the pause ends.
            if (backoff != null && now < backoff) {
                // Cached items are still served during the backoff.
                status[feed.src] = statusFrom(items, now, entry, NetError.RATE_LIMITED.text)
                continue
            }
            val attempted = synchronized(cache) { cache.attemptedAt[feed.src] }
            // With minAgeMs 240_000, an attempt at t stops further calls until t + 4 minutes,
            // whether or not it succeeded.
            if (attempted != null && now - attempted < feed.minAgeMs) {
                status[feed.src] = statusFrom(items, now, entry, null)
                continue
            }
            // Attempt throttling: stamp before the fetch so a failing feed
            // retries on cadence instead of hammering.
            synchronized(cache) { cache.attemptedAt[feed.src] = now }
            val headers = buildMap {
                put("Accept", "application/json")
                // Only ODOT keys travel in extra headers; CT and NY keys go through apiKey,
                // limited to apiKeyHost.
                if (feed.auth == Auth.ODOT) key?.let { putAll(it.header()) }
            }
            val result = client.fetch(
                feed.url, feed.purpose, timeoutMs = feed.timeoutMs, extra = headers,
                queryKey = if (feed.auth == Auth.CT || feed.auth == Auth.NY) key else null,
                queryKeyHost = when (feed.auth) {
                    Auth.CT -> "ctroads.org"
                    Auth.NY -> "511ny.org"
                    else -> null
                },
            )
            status[feed.src] = when (result) {
                is NetResult.Ok -> {
                    // A thrown exception or a null body parse both count as bad data, and the
                    // previous entry's items are kept.
                    val parsed = runCatching { feed.parse(bodyText(result.body), now) }.getOrNull()
                    if (parsed != null) {
                        val fresh = StateFeedCache.Entry(
                            result.fetchedAtMs,
                            parsed.first ?: result.lastModifiedMs,
                            parsed.second ?: emptyList(),
                        )
                        synchronized(cache) {
                            cache.entries[feed.src] = fresh
                        }
                        statusFrom(items, now, fresh, null)
                    } else {
                        statusFrom(items, now, entry, NetError.BAD_DATA.text)
                    }
                }
                is NetResult.NotModified -> statusFrom(items, now, entry, null)
                is NetResult.Fail -> {
                    if (result.error == NetError.KEY_REJECTED ||
                        result.error == NetError.KEY_REJECTED_CT ||
                        result.error == NetError.KEY_REJECTED_NY) {
                        // Later loads skip every gated feed using this same key without making a
                        // call.
                        cache.rejectedKey = key?.fingerprint
                    } else if (result.error == NetError.RATE_LIMITED) {
                        // Keyed by host, so every feed on that host pauses. For example, now +
                        // 900_000 ms gives 15 minutes.
                        synchronized(cache) { cache.backoffUntil[h] = now + RATE_LIMIT_BACKOFF_MS }
                    }
                    statusFrom(items, now, entry, result.message)
                }
            }
        }
    }

    /**
     * Appends the entry's live items to [into] as a side effect, so every branch that reports a
     * status also contributes its items.
     */
    private fun statusFrom(
        into: MutableList<TrafficItem>,
        now: Long,
        entry: StateFeedCache.Entry?,
        messageHint: String?,
    ): SourceStatus {
        // Items with no untilMs never expire. An item whose untilMs equals now is still live.
        val live = entry?.items?.filter { (it.untilMs ?: Long.MAX_VALUE) >= now } ?: emptyList()
        into += live
        // Data-currency stamp: the server's time when the feed carries one,
        // else our fetch time.
        return SourceStatus(
            asOfMs = entry?.asOfMs ?: entry?.fetchedAtMs,
            error = messageHint,
            count = live.size,
            checkedAtMs = entry?.fetchedAtMs,
        )
    }
}
