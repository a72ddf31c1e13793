package com.dalrono.signal.intel

import com.dalrono.signal.data.DeviceEntity

/**
 * Thread-safe LRU cache of verdicts keyed by the identifying fields of a device
 * row, so [SignatureDb.classify] runs once per key instead of per call. The LRU
 * bound keeps memory fixed.
 */
object VerdictCache {
    private const val MAX = 4000
    /**
     * Access order: each read moves its key to the end, so removeEldestEntry drops the least
     * recently used entry once size passes MAX.
     */
    private val map = object : LinkedHashMap<String, Verdict?>(256, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Verdict?>?) =
            size > MAX
    }

    /**
     * A change in any of these fields yields a new key, so that row is classified afresh.
     */
    private fun cacheKey(d: DeviceEntity): String =
        "${d.key}|${d.name}|${d.manufacturerId}|${d.serviceUuids}|${d.tracker}|${d.rid}|" +
            "${d.vendor}|${d.randomized}"

    @Synchronized
    fun of(d: DeviceEntity): Verdict? {
        val k = cacheKey(d)
        // Misses are cached too, so an unclassified row is not classified again on every call.
        if (map.containsKey(k)) return map[k]
        val v = SignatureDb.classify(d)
        map[k] = v
        return v
    }
}
