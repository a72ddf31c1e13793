package com.dalrono.signal.online

/**
 * Traffic data: CHP incidents, Caltrans lane closures/chains/signs and the
 * state DOT feeds. Caltrans data is fetched per district and limited to the
 * visible districts; CHP is one global feed. Each source fetches independently,
 * so one failure only marks that source.
 */
class TrafficRepo(
    private val client: OnlineClient,
    private val odotKey: () -> ApiKey? = { null },
    private val stateCache: StateFeedCache = StateFeedCache(),
    /** CTroads (CTDOT) API key. */
    private val ctKey: () -> ApiKey? = { null },
    /** 511NY API key. */
    private val nyKey: () -> ApiKey? = { null },
    private val clock: () -> Long = System::currentTimeMillis,
) {
    // Keyed by district URL. The value is (as-of time, parsed items), where as-of is the server
    // Last-Modified time or else the fetch time.
    private val caltransCache = HashMap<String, Pair<Long, List<TrafficItem>>>()
    // Kept apart from caltransCache so that clearing it forces a re-fetch while the cached items
    // remain as a fallback when that fetch fails.
    private val fetchedAt = HashMap<String, Long>()
    @Volatile var lastChpMs: Long? = null
        private set
    // Minimum ages before a source is fetched again.
    var chpMinAgeMs = 2 * 60_000L
    var caltransMinAgeMs = 10 * 60_000L

    @Volatile var state = TrafficState()
        private set

    /**
     * Refresh all traffic sources for the visible [districts]; [tooMany] is set
     * when the view covers too many districts to load. [view] is passed on to the
     * state feeds.
     */
    fun refresh(
        districts: List<Int>,
        tooMany: Boolean,
        view: GeoBox? = null,
    ): TrafficState {
        val now = clock()
        val items = mutableListOf<TrafficItem>()
        val status = mutableMapOf<TrafficSource, SourceStatus>()

        // CHP — single global feed.
        val refresh = lastChpMs == null || now - (lastChpMs ?: 0) >= chpMinAgeMs
        if (!client.allowed(Purpose.TRAFFIC_CHP)) {
            // Track gate denied: CHP is skipped.
        } else if (!refresh && state.status[TrafficSource.CHP] != null) {
            // Not yet due: the previous CHP items and status are carried into the new state
            // unchanged.
            items += state.items.filter { it.source == TrafficSource.CHP }
            status[TrafficSource.CHP] = state.status[TrafficSource.CHP]!!
        } else {
            // Stamped before the fetch, so a failed attempt also waits chpMinAgeMs before the next
            // try.
            lastChpMs = now
            when (val res = client.fetch("https://media.chp.ca.gov/sa_xml/sa.xml", Purpose.TRAFFIC_CHP, timeoutMs = 20_000)) {
                is NetResult.Ok -> {
                    // A parse failure reports BAD_DATA with no CHP items. Only a network failure
                    // keeps the previous ones, through keepOld.
                    runCatching { ChpParser.parse(String(res.body, Charsets.UTF_8)) }
                        .onSuccess {
                            items += it
                            status[TrafficSource.CHP] = SourceStatus(res.lastModifiedMs
                                ?: res.fetchedAtMs, count = it.size, checkedAtMs = res.fetchedAtMs)
                        }
                        .onFailure { status[TrafficSource.CHP] = SourceStatus(error = NetError.BAD_DATA.text) }
                }
                is NetResult.NotModified -> {
                    items += state.items.filter { it.source == TrafficSource.CHP }
                    status[TrafficSource.CHP] =
                        state.status[TrafficSource.CHP] ?: SourceStatus(res.fetchedAtMs)
                }
                is NetResult.Fail -> {
                    // The previous CHP items are re-added with their old as-of time, and the
                    // status carries the new error.
                    status[TrafficSource.CHP] = keepOld(TrafficSource.CHP, items, res.message)
                }
            }
        }

        // Caltrans sources — per visible district, cached per district URL; stale
        // districts keep their cached items on failure.
        fun fetchCaltrans(
            source: TrafficSource,
            purpose: Purpose,
            urlFor: (Int) -> String,
        ) {
            // A denied gate leaves this source with no status entry at all.
            if (!client.allowed(purpose)) return
            // The tooMany flag only picks the message. Both cases show no items for this source.
            if (districts.isEmpty()) {
                status[source] = SourceStatus(error = if (tooMany)
                    "Zoom in to load (view covers more than 4 Caltrans districts)."
                else "No Caltrans district in view.")
                return
            }
            val failures = mutableListOf<String>()
            var oldestMs: Long? = null
            var count = 0
            // Chain controls are only published for some districts; skip the rest.
            val fetchDistricts = if (source == TrafficSource.CHAINS)
                districts.filter { it in Urls.CHAIN_CONTROL_DISTRICTS } else districts
            if (fetchDistricts.isEmpty()) {
                // Reports the visible districts with count 0 and no as-of time.
                status[source] = SourceStatus(null, null, 0, districts,
                    "Caltrans publishes no chain controls for district " + districts.joinToString(", ") + ".")
                return
            }
            for (district in fetchDistricts) {
                val url = urlFor(district)
                val cached = caltransCache[url]
                // A missing fetchedAt counts as 0, so every URL is stale after expireCaltrans.
                // With the 10-minute default, a fetch at 0 is stale from 600_000.
                val stale = cached == null ||
                    now - (fetchedAt[url] ?: 0L) >= caltransMinAgeMs
                val entry = if (stale) {
                    when (val res = client.fetch(url, purpose, timeoutMs = 30_000)) {
                        is NetResult.Ok -> runCatching {
                            // The cache is written only after a successful parse. A parse failure
                            // falls back to nothing, not to the cached entry.
                            val xml = String(res.body, Charsets.UTF_8)
                            val parsed = when (source) {
                                TrafficSource.LANES -> CaltransTrafficParser.laneClosures(xml, now)
                                TrafficSource.CHAINS -> CaltransTrafficParser.chainControls(xml)
                                else -> CaltransTrafficParser.messageSigns(xml)
                            }
                            val fresh = (res.lastModifiedMs ?: res.fetchedAtMs) to parsed
                            caltransCache[url] = fresh
                            // The stamp is the fetch time, not Last-Modified, so the minimum age
                            // counts from when the data was actually fetched.
                            fetchedAt[url] = res.fetchedAtMs
                            fresh
                        }.getOrElse { failures += "D$district: ${NetError.BAD_DATA.text}"; null }
                        is NetResult.NotModified -> cached
                        is NetResult.Fail -> {
                            // A failed district keeps its cached items and adds an entry such as
                            // "D4: <message>" to the joined error.
                            failures += "D$district: ${res.message}"
                            cached
                        }
                    }
                } else cached
                if (entry != null) {
                    // Expired lane closures are dropped; other sources pass through unchanged.
                    val shown = if (source == TrafficSource.LANES)
                        // A closure with no untilMs has no end and is always kept.
                        entry.second.filter { (it.untilMs ?: Long.MAX_VALUE) >= now } else entry.second
                    items += shown
                    count += shown.size
                    // The oldest as-of time across districts, so the status never looks fresher
                    // than its oldest data.
                    oldestMs = minOf(oldestMs ?: entry.first, entry.first)
                }
            }
            status[source] = SourceStatus(asOfMs = oldestMs,
                error = failures.joinToString("; ").ifEmpty { null },
                count = count, districts = fetchDistricts)
        }
        // Items are appended in call order: CHP, lanes, chains, signs, then state feeds.
        fetchCaltrans(TrafficSource.LANES, Purpose.TRAFFIC_LANES, Urls::laneClosures)
        fetchCaltrans(TrafficSource.CHAINS, Purpose.TRAFFIC_CHAINS, Urls::chainControls)
        fetchCaltrans(TrafficSource.SIGNS, Purpose.TRAFFIC_SIGNS, Urls::messageSigns)
        // State DOT feeds.
        StateFeeds.load(client, stateCache, odotKey, ctKey, nyKey, view, now, items, status)

        // The whole snapshot replaces state in one write, so readers of the volatile field see
        // either the old result or the new one.
        return TrafficState(items = items, status = status).also { state = it }
    }

    // Re-adds src's items from the previous state and keeps its as-of time. The count covers only
    // the kept items.
    private fun keepOld(src: TrafficSource, into: MutableList<TrafficItem>, err: String?): SourceStatus {
        val kept = state.items.filter { it.source == src }
        into += kept
        return SourceStatus(state.status[src]?.asOfMs, error = err, count = kept.size)
    }

    /** Forces a Caltrans re-fetch on the next refresh and expires the state feed cache. */
    fun expireCaltrans() {
        // Only the fetch stamps are cleared. The cached items stay for use if a re-fetch fails.
        synchronized(caltransCache) { fetchedAt.clear() }
        stateCache.expire(clock())
    }

    fun clear() {
        state = TrafficState()
        caltransCache.clear()
        fetchedAt.clear()
        // With lastChpMs null, the next refresh fetches CHP regardless of chpMinAgeMs.
        lastChpMs = null
        stateCache.clearData()
    }
}
