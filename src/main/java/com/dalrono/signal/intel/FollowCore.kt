/*
 * Keeps, per BLE tracker address, a memory-only trail of the phone's own location fixes taken at
 * the moments that tracker was heard, then judges whether a trail covers enough separate places
 * over enough time to count as following. observe is fed each scan: it remembers the latest fix,
 * prunes expired points, and appends at most one point per tracker when the fix is fresh and
 * accurate enough. evaluate reads the same trails with clamped prefs, builds a FollowTrack per
 * address through track, and pools sightings across addresses of one kind that has no following
 * track, reporting them as unlinked patterns.
 */
package com.dalrono.signal.intel

import com.dalrono.signal.data.DeviceEntity
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Holds no locking around trails or lastFix, so calls to observe, evaluate, clear and forget need
 * to be serialized by the caller. The default retention of six hours is 21,600,000 ms.
 */
class FollowCore(
    /** Per-key sighting bound, the storage ceiling. */
    private val maxPerKey: Int = 240,
    private val maxKeys: Int = 400,
    private val retentionMs: Long = 6L * 3600_000L,
    /** Min spacing between recorded points for one tracker. */
    private val minGapMs: Long = 30_000L,
) {
    /** One tracker address's recorded co-travel points, oldest first. Memory only. */
    private class Trail(var kind: String, val sightings: ArrayDeque<FollowSighting> = ArrayDeque())

    /**
     * Insertion-ordered: getOrPut on an existing key does not move it, so the eviction in observe
     * drops the earliest-created trails, not the least recently heard.
     */
    private val trails = LinkedHashMap<String, Trail>()
    /**
     * Set by observe even when the fix is unusable, so evaluate's status can still say why places
     * can't be compared.
     */
    var lastFix: Fix? = null
        private set

    fun clear() { trails.clear(); lastFix = null }
    fun forget(key: String) { trails.remove(key) }
    val size: Int get() = trails.size

    /** Is this fix usable for comparing places? */
    fun usable(fix: Fix?, now: Long): Boolean {
        if (fix == null) return false
        // For example, a fix taken 150 s before now exceeds the 120 s limit and is rejected; an
        // accuracy of exactly 250 m still passes.
        if (now - fix.ts > MAX_FIX_AGE_MS) return false
        if (fix.accuracyM > MAX_ACCURACY_M) return false
        return true
    }

    /**
     * Extend the co-travel timeline. Tracker BLE from this scan is stamped with the
     * latest fix, deduped per key by the minimum spacing. Returns the number of new
     * points recorded.
     */
    fun observe(now: Long, fix: Fix?, seen: List<DeviceEntity>): Int {
        // Recorded before the usability check, so a rough fix still replaces an older one.
        if (fix != null) lastFix = fix
        // Pruning runs on every call, even when no point will be added, so expired trails
        // disappear without a usable fix.
        prune(now)
        if (!usable(fix, now)) return 0
        var added = 0
        for (d in seen) {
            if (!isTracker(d)) continue
            val t = trails.getOrPut(d.key) { Trail(kindOf(d)) }
            // Refreshed on each sighting so the trail takes the device's current label.
            t.kind = kindOf(d)
            val last = t.sightings.lastOrNull()
            // Spacing is per address: with the 30 s default, scans at 0, 20 and 35 s record points
            // at 0 and 35 only.
            if (last != null && now - last.ts < minGapMs) continue
            // usable returned true, so fix is non-null here; every tracker from this scan gets the
            // same position.
            t.sightings.addLast(FollowSighting(now, fix!!.lat, fix.lon, fix.accuracyM, d.lastRssi, nearOwner(d)))
            // Drops oldest points so a trail never exceeds maxPerKey.
            while (t.sightings.size > maxPerKey) t.sightings.removeFirst()
            added++
        }
        // Caps the number of addresses by removing whole trails in insertion order.
        while (trails.size > maxKeys) trails.remove(trails.keys.first())
        return added
    }

    private fun prune(now: Long) {
        val it = trails.entries.iterator()
        while (it.hasNext()) {
            val t = it.next().value
            // Points are oldest first, so removal stops at the first one still inside the
            // retention window.
            while (t.sightings.isNotEmpty() && now - t.sightings.first().ts > retentionMs) t.sightings.removeFirst()
            // Empty trails are removed so size counts only addresses with points.
            if (t.sightings.isEmpty()) it.remove()
        }
    }

    /** Evaluate the current timeline against user rules. */
    fun evaluate(now: Long, prefs: FollowPrefs, excluded: Set<String>): FollowSnapshot {
        val p = prefs.clamped()
        val followingOf = HashMap<String, FollowTrack>()
        for ((key, t) in trails) {
            // Every trail gets a track, even with alerts off, so the snapshot can show each
            // address with its reason.
            followingOf[key] = track(key, t.kind, t.sightings.toList(), p, key in excluded)
        }
        val following = if (p.enabled) followingOf.values.filter { it.following }.sortedByDescending { it.spots.size } else emptyList()
        // Kinds already following are left out of pooling so one kind is not reported twice.
        val followingKinds = following.map { it.kind }.toSet()

        // Unlinked: per tracker kind that isn't already following, sightings pooled
        // across that kind's keys.
        val pooledPatterns = if (!p.enabled) emptyList() else {
            val groups = followingOf.values
                .filter { it.key !in excluded && it.kind !in followingKinds }
                .groupBy { it.kind }
            groups.mapNotNull { (kind, tracks) ->
                if (tracks.size < 2) return@mapNotNull null
                // Sorting by time makes first and last give the pooled span and fixes the order
                // the greedy spots pass sees.
                val pooled = tracks.flatMap { it.counted }.sortedBy { it.ts }
                if (pooled.isEmpty()) return@mapNotNull null
                val spots = spots(pooled, p.minSpreadM.toDouble())
                val spanMs = pooled.last().ts - pooled.first().ts
                if (spots.size < p.minPlaces || spanMs < p.minMinutes * 60_000L) return@mapNotNull null
                UnlinkedPattern(kind, tracks.size, spots.size, pooled.first().ts, pooled.last().ts)
            }
        }

        val fix = lastFix
        val status = when {
            !p.enabled -> "Tracker-follow alerts are off (Rules)."
            fix == null -> "No location fix yet. Following needs Location on; fixes stay on this phone, in memory only."
            // fix is non-null here because the previous branch caught null.
            !usable(fix, now) -> "Location fix is too old or too rough (${fix.accuracyM.roundToInt()} m) to compare places."
            else -> "Watching ${followingOf.size} tracker address(es) · ${p.summary}."
        }
        return FollowSnapshot(now, p, followingOf, following, pooledPatterns, fix, status)
    }

    companion object {

        /** GPS fixes older than this lose their value for "where were you". */
        const val MAX_FIX_AGE_MS = 2L * 60_000L
        /** Fixes rougher than this can't separate two nearby places. */
        const val MAX_ACCURACY_M = 250f

        /**
         * BLE devices that carry a tracker label, or that are already classed as a
         * DETECTED tracker.
         */
        fun isTracker(d: DeviceEntity): Boolean {
            if (d.radio != "BLE") return false
            if (d.tracker.isNotEmpty()) return true
            // Devices without a tracker label count only when the cached verdict is a detected
            // tracker.
            val vd = VerdictCache.of(d) ?: return false
            return vd.family == Family.TRACKER && vd.level == Level.DETECTED
        }

        /**
         * Checks run in order, and labels matching none of these fall back to the first verdict
         * match's description, then to "Tracker".
         */
        fun kindOf(d: DeviceEntity): String = when {
            d.tracker.startsWith("Apple Find My") -> "Apple Find My"
            d.tracker.startsWith("Tile") -> "Tile"
            d.tracker.startsWith("Samsung SmartTag") -> "Samsung SmartTag"
            d.tracker.startsWith("Chipolo") -> "Chipolo"
            d.tracker.startsWith("Google Find My") -> "Google Find Hub"
            d.tracker.startsWith("DULT") -> "DULT tracker"
            else -> VerdictCache.of(d)?.matches?.firstOrNull()?.sig?.what ?: "Tracker"
        }

        fun nearOwner(d: DeviceEntity): Boolean = d.tracker.contains("near owner")

        /** The linkage limit per tracker kind. */
        fun linkNote(kind: String, sightings: List<FollowSighting>): String = when {
            kind == "Apple Find My" && sightings.isNotEmpty() && sightings.all { it.nearOwner } ->
                "Near-owner Find My frames change address about every 15 min, so this trail breaks often. Its owner is close by."
            kind == "Apple Find My" ->
                "Separated Find My frames keep one address for up to 24 h, so sightings link well. When the address changes, the trail continues as a new entry."
            kind == "DULT tracker" ->
                "DULT trackers keep one address for up to 24 h when separated (15 min near the owner)."
            else -> "Linked by exact address only. If $kind changes its address, the trail breaks and continues as a new entry; EzRadar won't guess."
        }

        fun distanceM(a: FollowSighting, b: FollowSighting): Double = haversineM(a.lat, a.lon, b.lat, b.lon)

        fun haversineM(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
            // Mean Earth radius in metres, so results are in metres.
            val r = 6_371_000.0
            val dLat = Math.toRadians(lat2 - lat1)
            val dLon = Math.toRadians(lon2 - lon1)
            val q = sin(dLat / 2).pow(2) +
                cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2).pow(2)
            // min keeps rounding error just above 1 from making asin return NaN.
            return 2 * r * asin(min(1.0, sqrt(q)))
        }

        /** Greedy spread points: keep a sighting only if it's >= minSpreadM from every kept one. */
        fun spots(s: List<FollowSighting>, minSpreadM: Double): List<FollowSighting> {
            val kept = ArrayList<FollowSighting>()
            for (x in s) {
                // The result depends on input order: with minSpreadM 500, points at 0, 300 and 600
                // m along a line keep 0 and 600.
                if (kept.all { distanceM(it, x) >= minSpreadM }) kept.add(x)
            }
            return kept
        }

        fun track(key: String, kind: String, s: List<FollowSighting>, p: FollowPrefs, excluded: Boolean): FollowTrack {
            // Near-owner sightings never count toward the spread gate. If that leaves
            // nothing, don't flag.
            val counted = s.filter { !it.nearOwner }
            val spots = spots(counted, p.minSpreadM.toDouble())
            // A single counted point has no duration, so span is 0.
            val spanMs = if (counted.size < 2) 0L else counted.last().ts - counted.first().ts
            // Spread is the farthest distance from the first counted point, not the widest pair.
            val spreadM = if (counted.isEmpty()) 0.0 else counted.maxOf { distanceM(counted.first(), it) }
            // For example, with minPlaces 3 and minMinutes 10, three spots over 9 min do not flag;
            // three over 10 min do.
            val following = p.enabled && !excluded && spots.size >= p.minPlaces && spanMs >= p.minMinutes * 60_000L
            val reason = when {
                excluded -> "Marked safe / yours, so it never alerts."
                counted.isEmpty() && s.isNotEmpty() -> "Only near-owner frames: its owner is close by (maybe someone travelling with you), so it isn't flagged."
                // Minutes are truncated by integer division, so 599,999 ms shows as 9 min.
                following -> "Heard at ${spots.size} places ≥ ${p.minSpreadM} m apart over ${spanMs / 60_000} min while you moved."
                else -> "Heard at ${spots.size} of ${p.minPlaces} places, over ${spanMs / 60_000} of ${p.minMinutes} min."
            }
            return FollowTrack(key, kind, s, counted, spots, spanMs, spreadM, following, reason, linkNote(kind, s))
        }
    }
}
