/*
 * Mutable state that StateFeeds.load keeps between calls: parsed entries and attempt times per
 * source, backoff deadlines per host, and a rejected key's fingerprint.
 */
package com.dalrono.signal.online

class StateFeedCache {
    data class Entry(
        val fetchedAtMs: Long,
        val asOfMs: Long?,
        val items: List<TrafficItem>,
    )

    internal val entries = HashMap<TrafficSource, Entry>()
    internal val attemptedAt = HashMap<TrafficSource, Long>()
    internal val backoffUntil = HashMap<String, Long>()

    @Volatile internal var rejectedKey: Int? = null

    @Synchronized
    fun clearData() {
        entries.clear()
        attemptedAt.clear()
    }

    /** Resets attempt times that are at least two minutes old. */
    @Synchronized
    fun expire(now: Long) {
        for (source in attemptedAt.keys.toList()) {
            // Zero makes the source due on the next load, since now minus zero exceeds its
            // minAgeMs.
            if (now - (attemptedAt[source] ?: 0L) >= 120_000) attemptedAt[source] = 0L
        }
    }
}
