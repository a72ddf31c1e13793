/*
 * Learns places from the strongest Wi-Fi anchors seen in each scan window, or from the cell id
 * when there are too few anchors, and records per-place device sightings and co-occurrence pairs.
 * tick() is the single write path: it resolves or creates the place, updates learning counters,
 * sightings and pairs, then prunes stale rows. Every change is remembered in dirty and deleted
 * sets, which takeDirty() hands out as one delta and then resets. flags(), placeStatus(),
 * multiPlace() and clusters() only read the maps and judge devices against the current place's
 * baseline.
 */
package com.dalrono.signal.intel

import com.dalrono.signal.data.DeviceEntity
import com.dalrono.signal.data.PairEntity
import com.dalrono.signal.data.PlaceEntity
import com.dalrono.signal.data.SightingEntity
import java.security.MessageDigest

/**
 * Pure intelligence over scan data. No android dependencies, no timers:
 * every method takes "now" from the caller.
 *
 * Concepts:
 * - PLACE = the Wi-Fi-anchor set seen together. Cell ids group places
 *   when there are too few anchors.
 * - LEARNING = exposure counted per place. A place is learned after
 *   dwell ≥1 h or ≥3 visits; flags judge only against a place's own
 *   baseline.
 * - PAIRS = windows in which two devices were seen together. Significant
 *   pairs form clusters.
 * - MULTI-PLACE ignores anchors seen at three or more places.
 */
class IntelCore {

    /**
     * Delta handed out by takeDirty(): rows to upsert, then rows to delete.
     */
    data class Dirty(
        val places: List<PlaceEntity>, val sightings: List<SightingEntity>,
        val pairs: List<PairEntity>, val delPlaces: List<PlaceEntity>,
        val delSightings: List<SightingEntity>, val delPairs: List<PairEntity>
    )

    /**
     * Insertion-ordered, so after load() iteration follows ascending place id.
     */
    val places = LinkedHashMap<Long, PlaceEntity>()
    /**
     * Sightings indexed by device key, then by place id; at most one row per (device, place).
     */
    val sightings = HashMap<String, HashMap<Long, SightingEntity>>()
    /**
     * Keyed by pairKey(), so (a,b) and (b,a) share one row; a==b rows hold a device's own window
     * count.
     */
    val pairs = HashMap<String, PairEntity>()
    var currentPlaceId: Long? = null
        private set
    var lastTickAt: Long = 0
        private set

    // Dirty tracking so changes can be written as deltas.
    private val dirtyPlaces = HashSet<Long>()
    private val dirtySightings = HashSet<Pair<String, Long>>()
    private val dirtyPairs = HashSet<String>()
    private val deletedPairs = ArrayList<PairEntity>()
    private val deletedSightings = ArrayList<SightingEntity>()
    private val deletedPlaces = ArrayList<PlaceEntity>()
    /**
     * Per place id: whether it was already learned when the current visit began; flags() and
     * placeStatus() only trust a baseline when this is true.
     */
    private val learnedBeforeVisit = HashMap<Long, Boolean>()

    /**
     * Replaces all in-memory state and marks nothing dirty, since the rows are already stored.
     */
    fun load(pl: List<PlaceEntity>, si: List<SightingEntity>, pa: List<PairEntity>) {
        places.clear(); sightings.clear(); pairs.clear()
        pl.sortedBy { it.id }.forEach { places[it.id] = it }
        si.forEach {
            sightings.getOrPut(it.key) { HashMap() }[it.placeId] = it
        }
        pa.forEach { pairs[pairKey(it.a, it.b)] = it }
        // A place counts as learned for the current visit only if it was
        // learned before that visit started.
        learnedBeforeVisit.clear()
        // learnedAt of 0 means never learned, so the range starts at 1; a place learned after its
        // visit started is not trusted for that visit.
        places.values.forEach { p -> learnedBeforeVisit[p.id] = p.learnedAt in 1..p.visitStart }
    }

    /**
     * Moves every row into the deleted lists so the next takeDirty() deletes them from storage;
     * lastTickAt is left as is.
     */
    fun clear() {
        deletedPlaces.addAll(places.values); places.clear()
        sightings.values.forEach { deletedSightings.addAll(it.values) }; sightings.clear()
        deletedPairs.addAll(pairs.values); pairs.clear()
        dirtyPlaces.clear(); dirtySightings.clear(); dirtyPairs.clear(); currentPlaceId = null
        learnedBeforeVisit.clear()
    }

    /**
     * Dirty keys whose rows were since pruned are dropped by mapNotNull, so a row is never both
     * upserted and deleted in one delta.
     */
    fun takeDirty(): Dirty {
        val d = Dirty(
            dirtyPlaces.mapNotNull { places[it] },
            dirtySightings.mapNotNull { (k, p) -> sightings[k]?.get(p) },
            dirtyPairs.mapNotNull { pairs[it] },
            ArrayList(deletedPlaces), ArrayList(deletedSightings), ArrayList(deletedPairs)
        )
        dirtyPlaces.clear(); dirtySightings.clear(); dirtyPairs.clear()
        deletedPlaces.clear(); deletedSightings.clear(); deletedPairs.clear()
        return d
    }

    /**
     * Order-independent key, e.g. pairKey("b", "a") and pairKey("a", "b") both give "a|b".
     */
    private fun pairKey(a: String, b: String) = if (a <= b) "$a|$b" else "$b|$a"

    fun anchorsOf(p: PlaceEntity): Set<String> =
        if (p.anchors.isEmpty()) emptySet() else p.anchors.split(' ').toSet()

    /**
     * Non-randomized Wi-Fi devices at or above ANCHOR_MIN_RSSI, strongest first, capped at
     * ANCHORS_PER_WINDOW; the LinkedHashSet keeps that order for the merge in tick().
     */
    fun anchorsIn(seen: List<DeviceEntity>): Set<String> =
        seen.filter { it.radio == "WIFI" && !it.randomized && it.lastRssi >= IntelPolicy.ANCHOR_MIN_RSSI }
            .sortedByDescending { it.lastRssi }.take(IntelPolicy.ANCHORS_PER_WINDOW).map { it.key }.toCollection(LinkedHashSet())

    /**
     * With enough anchors, picks the place with the highest Jaccard overlap and accepts it only at
     * MATCH_JACCARD or above; ties go to the first place in iteration order.
     */
    fun resolvePlace(anchors: Set<String>, cell: String?): PlaceEntity? {
        return if (anchors.size >= IntelPolicy.MIN_ANCHORS_FOR_FINGERPRINT) {
            places.values.maxByOrNull { IntelPolicy.jaccard(anchors, anchorsOf(it)) }
                ?.takeIf { IntelPolicy.jaccard(anchors, anchorsOf(it)) >= IntelPolicy.MATCH_JACCARD }
        } else {
            // Not enough Wi-Fi anchors: group by cell so learning still
            // progresses.
            if (cell == null) null else places.values.filter { it.cell == cell && anchorsOf(it).size < IntelPolicy.MIN_ANCHORS_FOR_FINGERPRINT }
                .maxByOrNull { it.lastSeen }
        }
    }

    /** Process one completed scan window. */
    fun tick(now: Long, seen: List<DeviceEntity>, cell: String?, clusterable: (DeviceEntity) -> Boolean) {
        lastTickAt = now
        val anchors = anchorsIn(seen)
        var place = resolvePlace(anchors, cell)
        if (place == null && (anchors.size >= IntelPolicy.MIN_ANCHORS_FOR_FINGERPRINT || cell != null)) {
            // Next id is one past the highest existing id; with no places the first id is 1.
            val id = (places.keys.maxOrNull() ?: 0L) + 1L
            place = PlaceEntity(id, cell ?: "", anchors.joinToString(" "), now, now, 1,
                dwellMs = 0, visitStart = now, learnedAt = 0)
            learnedBeforeVisit[id] = false
        } else if (place != null) {
            // A gap longer than VISIT_GAP_MS starts a new visit rather than extending the current
            // one.
            val newVisit = now - place.lastSeen > IntelPolicy.VISIT_GAP_MS
            // Dwell grows by at most two minutes per tick, e.g. a gap of five minutes that is
            // still within VISIT_GAP_MS adds only 120000 ms.
            val merged = place.copy(
                lastSeen = now,
                dwellMs = place.dwellMs + if (newVisit) 0L else kotlin.math.min(now - place.lastSeen, 2 * 60_000L),
                visits = place.visits + if (newVisit) 1 else 0,
                visitStart = if (newVisit) now else place.visitStart,
                // Nudge the anchor record toward what it sees now (bounded).
                anchors = (anchors + anchorsOf(place)).take(IntelPolicy.ANCHORS_PER_PLACE).joinToString(" "),
                cell = place.cell.ifEmpty { cell ?: "" }
            )
            // New visit → "was this place already learned before this visit".
            if (newVisit) learnedBeforeVisit[place.id] = merged.learnedAt > 0
            // Current anchors come first in the union, so take() keeps the fresh ones and drops
            // older ones beyond ANCHORS_PER_PLACE.
            place = merged
        }
        // Learning happens once, when dwell or visit count first reaches its threshold.
        if (place != null && place.learnedAt == 0L &&
            (place.dwellMs >= IntelPolicy.LEARN_DWELL_MS || place.visits >= IntelPolicy.LEARN_VISITS)
        ) {
            // Restarting the visit here makes devices seen earlier in this visit part of the
            // baseline; devices first recorded in this same tick have firstSeen equal to
            // visitStart and still count as new.
            place = place.copy(visitStart = now, learnedAt = now)
            learnedBeforeVisit[place.id] = true
        }
        place?.let {
            places[it.id] = it; dirtyPlaces += it.id
            val pid = it.id
            // Only the SIGHTINGS_PER_WINDOW strongest devices get a sighting row, whatever their
            // radio.
            seen.sortedByDescending { d -> d.lastRssi }.take(IntelPolicy.SIGHTINGS_PER_WINDOW).forEach { d ->
                val byPlace = sightings.getOrPut(d.key) { HashMap() }
                var rec = byPlace[pid]
                // rssiSum keeps a running total so flags() can derive an average as rssiSum
                // divided by windows.
                rec = if (rec == null) SightingEntity(d.key, pid, now, now, 1, d.lastRssi, d.lastRssi.toLong())
                else rec.copy(lastSeen = now, windows = rec.windows + 1,
                    rssiMax = maxOf(rec.rssiMax, d.lastRssi), rssiSum = rec.rssiSum + d.lastRssi)
                byPlace[pid] = rec
                dirtySightings += d.key to pid
            }
        }
        // Becomes null when no place could be resolved or created, which turns off the per-place
        // checks in flags().
        currentPlaceId = place?.id

        // distinct() runs after take(), so a repeated key can leave fewer than CLUSTER_CANDIDATES
        // devices.
        val list = seen.filter(clusterable).sortedByDescending { it.lastRssi }
            .take(IntelPolicy.CLUSTER_CANDIDATES).map { it.key }.distinct()
        for (i in list.indices) {
            // The self pair (a,a) counts the windows in which the device was a candidate;
            // clusters() uses it as the ratio denominator.
            bumpPair(list[i], list[i], now, place?.id)
            for (j in i + 1 until list.size) bumpPair(list[i], list[j], now, place?.id)
        }
        prune(now)
    }

    /**
     * Creates or increments the pair row and records the place, if any, in its place list.
     */
    private fun bumpPair(a: String, b: String, now: Long, placeId: Long?) {
        val k = pairKey(a, b)
        val rec = pairs[k]
        val (pa, pb) = if (a <= b) a to b else b to a
        // The place list holds up to eight distinct ids in order of first appearance; with no
        // place the existing list is kept unchanged.
        val placeSet = placeId?.let {
            val set = rec?.places?.split(' ')?.filter { s -> s.isNotEmpty() }?.toMutableList() ?: mutableListOf()
            if (!set.contains(it.toString())) set += it.toString()
            set.takeLast(8).joinToString(" ")
        } ?: (rec?.places ?: "")
        pairs[k] = if (rec == null) PairEntity(pa, pb, 1, now, now, placeSet)
        else rec.copy(windows = rec.windows + 1, lastSeen = now, places = placeSet)
        dirtyPairs += k
    }

    private fun prune(now: Long) {
        // Pairs seen in only one window and idle longer than PAIR_STALE_MS are removed first.
        val dayExpired = pairs.entries.filter {
            it.value.windows < 2 && now - it.value.lastSeen > IntelPolicy.PAIR_STALE_MS
        }.map { it.key }
        for (k in dayExpired) {
            val rec = pairs.remove(k)
            dirtyPairs -= k
            if (rec != null) deletedPairs += rec
        }
        // Over the cap, the non-self pairs with the fewest windows, then the oldest lastSeen, are
        // evicted until the size is back at PAIR_CAP or no non-self pairs remain.
        if (pairs.size > IntelPolicy.PAIR_CAP) {
            // Singleton rows (a,a) are the self-exposure used for the ratio;
            // the size cap never evicts them.
            // Whole-row eviction, never same-key mutation inside an iterator.
            val drop = pairs.entries.filter { it.value.a != it.value.b }
                .sortedWith(compareBy({ it.value.windows }, { it.value.lastSeen })).take(pairs.size - IntelPolicy.PAIR_CAP)
            for (e in drop) {
                val rec = pairs.remove(e.key)
                dirtyPairs -= e.key
                if (rec != null) deletedPairs += rec
            }
        }
        // 30 days of non-sighting → drop the (device, place) rows.
        val sightingExpired = sightings.values.flatMap { it.values }
            .filter { now - it.lastSeen > IntelPolicy.SIGHTING_KEEP_MS }
        // A device entry is removed once its last place row is gone, so sightings never holds
        // empty inner maps.
        for (s in sightingExpired) {
            sightings[s.key]?.remove(s.placeId)
            if (sightings[s.key]?.isEmpty() == true) sightings.remove(s.key)
            deletedSightings += s
        }
        // 90 days unvisited → drop the place.
        val placeExpired = places.values.filter { now - it.lastSeen > IntelPolicy.PLACE_KEEP_MS }
        // Sighting rows that point at a removed place stay until their own expiry; readers look
        // places up with mapNotNull or a null check.
        for (p in placeExpired) {
            places.remove(p.id)
            deletedPlaces += p
        }
    }

    /** Anchors seen at three or more places. */
    fun mobileAnchors(): Set<String> =
        places.values.flatMap { anchorsOf(it) }
            .groupingBy { it }.eachCount().filterValues { it >= 3 }.keys

    /**
     * True when two places are shown to be physically apart; an unknown distance with too few
     * non-mobile anchors gives false.
     */
    fun separated(p: PlaceEntity, q: PlaceEntity, mobile: Set<String>): Boolean {
        if (p.id == q.id) return false
        // Cell distance decides when it is known; anchor overlap is only the
        // fallback. Shared static tags ($mobile) are removed so they neither
        // separate nor merge.
        val pc = IntelPolicy.cellDistance(p.cell, q.cell)
        // A known cell distance of 2 or more means separated, and less than 2 means not separated,
        // whatever the anchors say.
        if (pc != null) return pc >= 2
        val a = anchorsOf(p) - mobile
        val b = anchorsOf(q) - mobile
        return a.size >= IntelPolicy.MIN_ANCHORS_FOR_FINGERPRINT && b.size >= IntelPolicy.MIN_ANCHORS_FOR_FINGERPRINT && a.none { it in b }
    }

    /**
     * An unknown cell distance counts as 0, so only a known distance of at least 2 is far apart.
     */
    fun farApart(p: PlaceEntity, q: PlaceEntity): Boolean =
        (IntelPolicy.cellDistance(p.cell, q.cell) ?: 0) >= 2

    /**
     * Places where [key] was heard during the last 24 h that are physically
     * separated: two far-apart places by cell distance, or else three
     * mutually separated places. Empty when there is no such evidence.
     */
    fun multiPlace(key: String, now: Long, mobile: Set<String> = mobileAnchors()): List<PlaceEntity> {
        val byPlace = sightings[key] ?: return emptyList()
        val recent = byPlace.values.filter { now - it.lastSeen <= IntelPolicy.FOLLOW_WINDOW_MS }
        // Needs sightings at two or more places within FOLLOW_WINDOW_MS.
        if (recent.size < 2) return emptyList()
        val lastSeen = recent.maxOf { it.lastSeen }
        // First sightings are clamped to the window start, so the span measures only activity
        // inside the window.
        val firstSeen = recent.minOf { maxOf(it.firstSeen, now - IntelPolicy.FOLLOW_WINDOW_MS) }
        // Requires the device's activity in the window to span at least FOLLOW_MIN_SPAN_MS.
        if (lastSeen - firstSeen < IntelPolicy.FOLLOW_MIN_SPAN_MS) return emptyList()
        val all = recent.mapNotNull { places[it.placeId] }
        for (i in all.indices) for (j in i + 1 until all.size)
            // One far-apart pair is enough; the three-place search runs only when no such pair
            // exists.
            if (farApart(all[i], all[j])) return listOf(all[i], all[j])
        for (i in all.indices) for (j in i + 1 until all.size) {
            if (!separated(all[i], all[j], mobile)) continue
            for (k in j + 1 until all.size)
                if (separated(all[i], all[k], mobile) && separated(all[j], all[k], mobile))
                    return listOf(all[i], all[j], all[k])
        }
        return emptyList()
    }

    /**
     * Per-place flags need a place learned before this visit; randomized devices skip them but can
     * still get MULTI_PLACE.
     */
    fun flags(now: Long, current: List<DeviceEntity>, excluded: Set<String>): List<DeviceFlag> {
        val out = ArrayList<DeviceFlag>()
        val place = currentPlaceId?.let { places[it] }
        val learned = place != null && learnedBeforeVisit[place.id] == true
        // Computed once per call and shared by every multiPlace() check below.
        val mobile = mobileAnchors()
        for (d in current) {
            if (d.key in excluded) continue
            if (place != null && learned && !d.randomized) {
                val s = sightings[d.key]?.get(place.id)
                // First seen at or after visitStart means the device is not in this place's
                // baseline.
                if (s != null && s.firstSeen >= place.visitStart) {
                    out += DeviceFlag(d.key, Flag.NEW_HERE,
                        "First heard here " + ago(now - s.firstSeen) +
                            " ago, this visit; not in this place's baseline from " + (place.visits - 1) +
                            " earlier visit(s).")
                } else if (s != null) {
                    // Windows before the current one.
                    val prior = s.windows - 1
                    if (prior >= IntelPolicy.STRONGER_MIN_WINDOWS) {
                        // The sum already includes the current reading, so it is taken out, e.g.
                        // windows 5, rssiSum -350, now -50 gives prior 4 and usual (-350 + 50) / 4
                        // = -75.
                        val usual = ((s.rssiSum - d.lastRssi) / prior).toInt()
                        // Needs to be both STRONGER_DB above the usual level and at least
                        // STRONGER_MIN_RSSI.
                        if (d.lastRssi >= usual + IntelPolicy.STRONGER_DB && d.lastRssi >= IntelPolicy.STRONGER_MIN_RSSI) {
                            out += DeviceFlag(d.key, Flag.STRONGER,
                                "${d.lastRssi} dBm now vs about $usual dBm usual here ($prior" +
                                    " windows). Closer, or a different device reusing the address.")
                        }
                    }
                }
            }
            val multi = multiPlace(d.key, now, mobile)
            if (multi.isNotEmpty()) {
                out += DeviceFlag(d.key, Flag.MULTI_PLACE,
                    "Heard at ${multi.size} separate places in the last 24 h (" +
                        multi.joinToString(", ") { "place #" + it.id } +
                        "). Could be someone travelling the same way, a vehicle, or your own gear \u2014 mark yours as Mine.")
            }
        }
        return out
    }

    /**
     * Summarizes the current place; without one, returns an empty status that still carries
     * usingCell.
     */
    fun placeStatus(now: Long, current: List<DeviceEntity>, usingCell: Boolean): PlaceStatus {
        val place = currentPlaceId?.let { places[it] }
            ?: return PlaceStatus(null, false, 0, 0, 0, 0, emptyList(), usingCell)
        val learned = learnedBeforeVisit[place.id] == true
        // Baseline means devices first seen here before this visit began.
        val baseline = sightings.values.mapNotNull { it[place.id] }.filter { it.firstSeen < place.visitStart }
        val currentKeys = current.map { it.key }.toSet()
        // New devices are counted only when they are in the current scan as well.
        val newThisVisit = sightings.values.mapNotNull { it[place.id] }
            .filter { it.firstSeen >= place.visitStart && it.key in currentKeys }
        val randomizedNew = newThisVisit.count { s ->
            current.firstOrNull { it.key == s.key }?.randomized == true
        }
        // Regular devices of this place not heard during this visit.
        val missing = if (learned && now - place.visitStart >= IntelPolicy.MISSING_MIN_VISIT_MS) {
            // Only keys starting with "W:" that had at least MISSING_MIN_WINDOWS windows and were
            // not heard since visitStart are listed, most windows first.
            baseline.filter { it.key.startsWith("W:") && it.windows >= IntelPolicy.MISSING_MIN_WINDOWS && it.lastSeen < place.visitStart }
                .sortedByDescending { it.windows }.map { it.key }
        } else emptyList()
        return PlaceStatus(place, learned, anchorsOf(place).size, baseline.size,
            newThisVisit.size - randomizedNew, randomizedNew, missing, usingCell)
    }

    /**
     * Groups devices joined by strong pairs into connected components using a union-find over
     * device keys.
     */
    fun clusters(): List<Cluster> {
        // Self-exposure: windows each device was seen at all.
        val self = HashMap<String, Int>()
        pairs.values.forEach { if (it.a == it.b) self[it.a] = it.windows }
        val parent = HashMap<String, String>()

        fun find(x: String): String {
            var root = x
            // Walks parent links to the root and points only x straight at it.
            while (parent[root] != null && parent[root] != root) root = parent[root]!!
            parent[x] = root
            return root
        }

        fun union(x: String, y: String) {
            val rootX = find(x)
            val rootY = find(y)
            if (rootX != rootY) parent[rootX] = rootY
        }

        // Strong pairs need CLUSTER_MIN_WINDOWS together and a ratio against the smaller self
        // count, e.g. 6 shared windows with self counts 10 and 8 gives 6/8 = 0.75, compared with
        // CLUSTER_MIN_RATIO.
        val strong = pairs.values.filter {
            it.a != it.b && it.windows >= IntelPolicy.CLUSTER_MIN_WINDOWS &&
                it.windows.toDouble() /
                minOf(self[it.a] ?: it.windows, self[it.b] ?: it.windows).coerceAtLeast(1) >= IntelPolicy.CLUSTER_MIN_RATIO
        }
        for (p in strong) {
            parent.putIfAbsent(p.a, p.a)
            parent.putIfAbsent(p.b, p.b)
            union(p.a, p.b)
        }
        // Pairs are grouped by the root of their first member, which is shared by every pair in
        // the same component.
        return strong.groupBy { find(it.a) }.values.map { group ->
            val members = group.flatMap { listOf(it.a, it.b) }.distinct().sorted()
            val placeIds = group.flatMap { it.places.split(' ').filter { s -> s.isNotEmpty() } }.toSet()
            // Evidence lists up to five pairs with the most shared windows; the percentage is
            // capped at 100.
            val evidence = group.sortedByDescending { it.windows }.take(5).map { p ->
                val denom = minOf(self[p.a] ?: p.windows, self[p.b] ?: p.windows).coerceAtLeast(1)
                short(p.a) + " + " + short(p.b) + ": together in " + p.windows + "/" + denom +
                    " windows (" + (p.windows * 100 / denom).coerceAtMost(100) + "%)"
            }
            // Sorted by number of distinct places, then by the strongest pair's window count.
            Cluster(id(members), members, group.maxOf { it.windows }, group.minOf { it.firstSeen },
                group.maxOf { it.lastSeen }, placeIds.size, evidence)
        }.sortedWith(compareByDescending<Cluster> { it.places }.thenByDescending { it.windows })
    }

    companion object {
        /**
         * Stable id for a member set: the first 4 bytes of the SHA-256 of the sorted keys, as 8
         * hex characters, independent of input order.
         */
        fun id(members: List<String>): String {
            val digest = MessageDigest.getInstance("SHA-256")
                .digest(members.sorted().joinToString(",").toByteArray(Charsets.UTF_8))
            return digest.take(4).joinToString("") { "%02x".format(it) }
        }

        /**
         * Shortened key, e.g. "ABCDEFGH" becomes "AB…EFGH".
         */
        fun short(key: String): String = key.take(2) + "…" + key.takeLast(4)

        /**
         * Whole units rounded down, e.g. 90000 ms gives "1 min" and 7200000 ms gives "2 h".
         */
        fun ago(ms: Long): String = when {
            ms < 60_000L -> "${ms / 1000}" + " s"
            ms < 3_600_000L -> "${ms / 60_000} min"
            else -> "${ms / 3_600_000}" + " h"
        }
    }
}
