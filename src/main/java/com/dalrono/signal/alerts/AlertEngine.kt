package com.dalrono.signal.alerts

import com.dalrono.signal.map.CameraPoint
import com.dalrono.signal.map.Fix
import com.dalrono.signal.map.LocPolicy
import com.dalrono.signal.map.LocStatus
import com.dalrono.signal.map.metersBetween
import kotlin.math.abs

/** Pure decision core for camera proximity alerts; no Android dependencies. */
class AlertEngine(private val pts: List<CameraPoint>) {
    /**
     * pending counts consecutive fixes inside the inner radius. lastAlertNs at MIN_VALUE means
     * this point has never alerted.
     */
    private class PinState(val p: CameraPoint) {
        var inside = false; var pending = 0; var lastAlertNs: Long = Long.MIN_VALUE
    }

    /**
     * Keyed by CameraPoint.key. Only points with a tone get an entry, and idle entries are removed
     * once their cooldown has passed.
     */
    private val state = HashMap<String, PinState>()

    // Timestamps of alerts that actually sounded, for rate limiting.
    private val sounded = ArrayDeque<Long>()

    /**
     * Points within 120 m of the primary, taken from the last fix that produced an event.
     */
    var lastCoLocated = 0; private set
    var gate = GateReason.NO_FIX; private set
    private var lastFixNs = Long.MIN_VALUE

    fun reset() { state.clear(); sounded.clear(); gate = GateReason.NO_FIX; lastFixNs = Long.MIN_VALUE }
    fun insideKeys(): Set<String> = state.filterValues { it.inside }.keys

    fun onStatus(status: LocStatus) {
        // LIVE keeps the current gate; any other status demotes it.
        gate = when (status) {
            LocStatus.LIVE -> gate
            LocStatus.APPROXIMATE -> GateReason.APPROXIMATE
            LocStatus.STALE -> GateReason.STALE
            else -> GateReason.NO_FIX
        }
    }

    fun onFix(fix: Fix?, status: LocStatus, nowNs: Long, s: AlertSettings): AlertEvent? {
        if (status == LocStatus.APPROXIMATE) { gate = GateReason.APPROXIMATE; return null }
        if (status != LocStatus.LIVE || fix == null) { onStatus(status); return null }
        // Age in ms. A fix dated in the future or older than 10 s gates as STALE.
        val age = (nowNs - fix.elapsedNanos) / 1_000_000
        if (age !in 0..LocPolicy.LIVE_MAX_AGE_MS) { gate = GateReason.STALE; return null }
        val acc = fix.accuracyM ?: run { gate = GateReason.INACCURATE; return null }
        if (acc > AlertPolicy.maxAccuracyM(s.radiusM)) { gate = GateReason.INACCURATE; return null }
        gate = GateReason.OK
        // Drop out-of-order or repeated fixes before touching any state.
        if (fix.elapsedNanos <= lastFixNs) return null
        lastFixNs = fix.elapsedNanos

        // e.g. 2 min is 120_000_000_000 ns.
        val cooldownNs = s.cooldownMin * 60_000_000_000L
        // Proximity search box (degrees) around the fix.
        val proxM = maxOf((s.radiusM + 50) * 1.5, s.radiusM + 150.0) + 200
        // e.g. radiusM 100 gives max(225, 250) + 200 = 450 m, about 0.00404° of latitude.
        val dLat = proxM / 111320.0
        // A degree of longitude shrinks with cos(lat). The 0.01 floor keeps the box finite near
        // the poles.
        val dLon = proxM / (111320.0 * kotlin.math.cos(Math.toRadians(fix.lat)).coerceAtLeast(0.01))
        // Nearby points plus tracked points that have left the box, so their state
        // can be reset or dropped.
        val near = pts.filter { abs(it.lat - fix.lat) <= dLat && abs(it.lon - fix.lon) <= dLon }
            .toMutableList()
        state.values.forEach {
            if (!(abs(it.p.lat - fix.lat) <= dLat && abs(it.p.lon - fix.lon) <= dLon)) near.add(it.p)
        }
        val candidates = ArrayList<Pair<CameraPoint, Double>>()
        for (p in near) {
            val tone = s.toneFor(p)
            var cs = state[p.key]
            // Turning a point's tone off drops its state, so turning it back on starts unarmed.
            if (tone == null) { if (cs != null) state.remove(p.key); continue }
            val within = abs(p.lat - fix.lat) <= dLat && abs(p.lon - fix.lon) <= dLon
            if (!within && cs == null) continue // out of range + untracked: nothing to arm
            // A tracked point outside the box counts as infinitely far, which forces an exit and
            // lets its entry be dropped.
            val d = if (within) metersBetween(fix.lat, fix.lon, p.lat, p.lon) else Double.MAX_VALUE
            if (cs == null) { cs = PinState(p); state[p.key] = cs }
            val inner = AlertPolicy.inner(s.radiusM, p)
            if (cs.inside) {
                // Exit uses the outer radius, so a point between the two radii keeps its current
                // state.
                if (d > AlertPolicy.outer(s.radiusM, p)) { cs.inside = false; cs.pending = 0 }
            } else if (d <= inner) {
                cs.pending++
                // Confirm on 2 fixes, OR immediately if this fix plus its accuracy is
                // entirely inside the inner radius.
                if (cs.pending >= 2 || (d + acc) <= inner) {
                    cs.inside = true; cs.pending = 0
                    // Re-entry within the cooldown sets inside without alerting again.
                    if (cs.lastAlertNs == Long.MIN_VALUE || nowNs - cs.lastAlertNs >= cooldownNs)
                        candidates.add(p to d)
                }
            } else cs.pending = 0
            val canForget = cs.lastAlertNs == Long.MIN_VALUE || nowNs - cs.lastAlertNs >= cooldownNs
            if (!cs.inside && cs.pending == 0 && canForget && d > inner) state.remove(p.key)
        }
        if (candidates.isEmpty()) return null

        // The lead is the most specific group, then the nearest point, then the key for a stable
        // tie-break.
        val ordered = candidates.sortedWith(
            compareBy({ AlertCats.priority(it.first.group) }, { it.second }, { it.first.key }))
        val (primary, d) = ordered.first()
        ordered.forEach { state[it.first.key]?.lastAlertNs = nowNs } // mark ACROSS the group
        val extra = ordered.size - 1
        // Other alerting points within 120 m of the primary.
        val coLoc = ordered.drop(1).count {
            metersBetween(primary.lat, primary.lon, it.first.lat, it.first.lon) <= AlertPolicy.DEDUPE_M
        }

        // Rate-limit sounded alerts: at least 10 s apart, at most 6 within 2 minutes.
        while (sounded.isNotEmpty() && nowNs - sounded.first() > 120_000_000_000L) sounded.removeFirst()
        // e.g. a 7th alert within 2 min, or one 9 s after the last, still returns an event, but a
        // silent one.
        val throttled = (sounded.isNotEmpty() && nowNs - sounded.last() < 10_000_000_000L) ||
            sounded.size >= AlertPolicy.MAX_IN_WINDOW
        val silent = s.muted || throttled // throttle a noisy zone
        // Only sounded alerts count toward the limit. Muted or throttled events are not recorded.
        if (!silent) sounded.addLast(nowNs)
        // Candidates always have a tone, so tone is null only when muted. A throttled event keeps
        // its tone but is routed to SILENT.
        val e = AlertEvent(primary, d, acc, extra, if (s.muted) null else s.toneFor(primary), silent)
        lastCoLocated = coLoc
        return e
    }
}
