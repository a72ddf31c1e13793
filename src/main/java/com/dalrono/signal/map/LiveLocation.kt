package com.dalrono.signal.map

import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Follow-live location tracking without Android dependencies: the caller supplies the
 * location source, an elapsed-nanos clock and a publisher for UI state.
 *
 * Fixes are checked for valid coordinates, accuracy, age, ordering and implied speed;
 * a rejected fix leaves the shown position in place and is reported as a warning.
 * Coarse-only permission is capped at APPROXIMATE.
 */
class LiveLocation(
    private val src: LocationSource,
    private val nowNanos: () -> Long,
    /** Receives every new UI state. */
    private val publish: (LocUi) -> Unit,
) {
    var ui: LocUi = LocUi()
        private set
    private var running = false
    private var startedAt = 0L
    private var lastGpsAt = Long.MIN_VALUE

    private fun set(u: LocUi) { ui = u; publish(u) }
    val isRunning get() = running

    fun start() {
        if (running) return
        if (!src.hasFine() && !src.hasCoarse()) {
            set(LocUi(LocStatus.NO_PERMISSION, null, null, 0, null,
                "Allow location for EzRadar in Android Settings."))
            return
        }
        if (!src.locationEnabled()) {
            set(LocUi(LocStatus.LOCATION_OFF, null, null, 0, null,
                "Turn on Location in quick settings, then tap Follow again."))
            return
        }
        // Only a SecurityException is turned into a status here; any other exception thrown by
        // start propagates.
        val enabled = try {
            src.start(::onFix, ::onProviderChange)
        } catch (e: SecurityException) {
            set(LocUi(LocStatus.NO_PERMISSION, null, null, 0, null,
                "Android withdrew location access."))
            return
        }
        // start returns the enabled providers; an empty result means no fix will arrive.
        if (enabled.isEmpty()) {
            set(LocUi(LocStatus.LOCATION_OFF, null, null, 0, null,
                "No location provider is enabled."))
            return
        }
        // running must be true before tick(), which returns early otherwise. startedAt also
        // anchors the check for fixes from before Follow started.
        running = true
        startedAt = nowNanos()
        lastGpsAt = Long.MIN_VALUE
        // A valid, not too coarse cached fix is shown at once while waiting for a live one.
        val cached = src.lastKnown()?.takeIf { valid(it) && (it.accuracyM ?: 0f) <= LocPolicy.MAX_ACCURACY_M }
        val note = when {
            !src.hasFine() -> "Precise location is off for EzRadar; the dot can be off by 1–3 km."
            else -> ""
        }
        set(LocUi(
            if (!src.hasFine()) LocStatus.APPROXIMATE else LocStatus.WAITING,
            cached, cached?.let(::age), 0L, null, note,
        ))
        tick()
    }

    fun stop() {
        // Errors from src.stop are ignored so the UI is still reset.
        if (running) runCatching { src.stop() }
        running = false
        // Full reset: no fix from this session stays on screen.
        set(LocUi())
    }

    /**
     * Milliseconds since the fix, floored at 0 for fixes stamped after the clock reading.
     */
    private fun age(f: Fix): Long = ((nowNanos() - f.elapsedNanos) / 1_000_000).coerceAtLeast(0)

    private fun valid(f: Fix): Boolean {
        if (f.lat.isNaN() || f.lon.isNaN() || f.lat !in -90.0..90.0 || f.lon !in -180.0..180.0) return false
        val a = f.accuracyM
        // 0,0 is rejected. A null accuracy passes here, while a negative or NaN one fails.
        return !(f.lat == 0.0 && f.lon == 0.0) && (a == null || (a >= 0f && !a.isNaN()))
    }

    internal fun onFix(f: Fix) {
        if (!running) return
        // Reject bad fixes with a visible reason.
        val reject: String? = when {
            !valid(f) -> "invalid coordinates"
            f.accuracyM == null -> "no accuracy reported"
            f.accuracyM > LocPolicy.MAX_ACCURACY_M -> "accuracy ±${f.accuracyM.toInt()} m is too coarse"
            // Example: a fix stamped 31 s ago is rejected as "cached fix 31 s old".
            age(f) > LocPolicy.CACHED_MAX_AGE_MS -> "cached fix ${age(f) / 1000} s old"
            f.elapsedNanos < startedAt - 30_000_000_000L -> "fix from before Follow started"
            else -> null
        }
        if (reject != null) { set(ui.copy(rejected = reject)); return }
        val cur = ui.fix
        // Implied-speed check: only the distance beyond both fixes' accuracy counts,
        // and a speed above 120 m/s rejects the new fix.
        if (cur != null && ui.status == LocStatus.LIVE) {
            val dtSec = (f.elapsedNanos - cur.elapsedNanos) / 1e9
            if (f.elapsedNanos <= cur.elapsedNanos) {
                set(ui.copy(rejected = "out-of-order fix")); return
            }
            val meters = metersBetween(cur.lat, cur.lon, f.lat, f.lon)
            // accuracyM is non-null here because a null accuracy was rejected above. Example: 500
            // m apart with ±20 and ±30 m leaves 450 m; over 2 s that is 225 m/s, which is
            // rejected.
            val unexplained = meters - (f.accuracyM!! + (cur.accuracyM ?: 0f))
            if (dtSec > 0.0 && unexplained > 0.0) {
                val impliedSpeed = unexplained / dtSec
                if (impliedSpeed > LocPolicy.MAX_SPEED_MPS) {
                    set(ui.copy(rejected = "impossible jump (${impliedSpeed.toInt()} m/s)")); return
                }
            }
        }
        // While live, prefer GPS: ignore other providers for 5 s after a GPS fix.
        if (f.provider != "gps" && cur?.provider == "gps" && ui.status == LocStatus.LIVE &&
            f.elapsedNanos - lastGpsAt < 5_000_000_000L) return
        if (f.provider == "gps") lastGpsAt = f.elapsedNanos
        set(LocUi(
            when {
                // Without fine permission the status is capped at APPROXIMATE.
                !src.hasFine() -> LocStatus.APPROXIMATE
                else -> LocStatus.LIVE
            },
            f, age(f), 0L, null,
            if (f.mock) "A mock-location app is supplying this position."
            else if (!src.hasFine()) ui.note else "",
        ))
    }

    private fun onProviderChange() {
        if (!running) return
        // Only a full switch-off of location is acted on; other provider changes are ignored.
        if (!src.locationEnabled()) {
            runCatching { src.stop() }
            running = false
            set(LocUi(LocStatus.LOCATION_OFF, null, null, 0, null,
                "Location was turned off. Turn it on, then tap Follow again."))
        }
    }

    /** Re-derive age and status from the clock; a live fix older than 10 s turns STALE.
     *  Stops if location permission is gone. */
    fun tick() {
        if (!running) return
        val permissionsGone = !src.hasFine() && !src.hasCoarse()
        if (permissionsGone) {
            // stop() publishes an empty state first, and this NO_PERMISSION state then replaces
            // it.
            stop()
            set(LocUi(LocStatus.NO_PERMISSION, null, null, 0, null,
                "Location permission was removed."))
            return
        }
        val f = ui.fix
        val a = f?.let(::age)
        val status = when {
            // Branch order matters: APPROXIMATE is checked first, so it never turns STALE.
            ui.status == LocStatus.APPROXIMATE -> LocStatus.APPROXIMATE // capped by permission
            f == null -> LocStatus.WAITING
            ui.status == LocStatus.WAITING -> LocStatus.WAITING // no accepted fix yet
            // a is non-null because f is non-null in this branch.
            a!! > LocPolicy.LIVE_MAX_AGE_MS -> LocStatus.STALE
            else -> LocStatus.LIVE
        }
        set(ui.copy(status = status, ageMs = a, waitingMs = (nowNanos() - startedAt) / 1_000_000))
    }
}

/** Great-circle distance in metres (haversine). */
fun metersBetween(aLat: Double, aLon: Double, bLat: Double, bLon: Double): Double {
    // Mean Earth radius in metres; with it one degree of latitude comes to about 111,195 m.
    val r = 6_371_008.8
    val p1 = Math.toRadians(aLat); val p2 = Math.toRadians(bLat)
    val dLat = p2 - p1; val dLon = Math.toRadians(bLon - aLon)
    val h = sin(dLat / 2).let { it * it } + cos(p1) * cos(p2) * sin(dLon / 2).let { it * it }
    return 2 * r * atan2(sqrt(h), sqrt(1 - h))
}

/** Pixel radius of a fix's accuracy circle at the current view. */
fun accuracyRadiusPx(v: Viewport, lat: Double, accuracyM: Float): Float {
    // Share of the circumference at this latitude, scaled to the view.
    return (accuracyM / (cos(lat * PI / 180.0) * 40_075_016.686) * v.scale).toFloat()
}

/** Heading to draw, or null to show no direction cone. */
fun courseOf(f: Fix): Float? {
    val b = f.bearingDeg ?: return null
    val speed = f.speedMps ?: return null
    if (speed < LocPolicy.COURSE_MIN_SPEED_MPS) return null
    // A fix with no accuracy is treated as the worst accuracy, so it never gets a cone.
    if ((f.accuracyM ?: Float.MAX_VALUE) > LocPolicy.COURSE_MAX_ACCURACY_M) return null
    // A missing bearing accuracy passes; only a reported value can reject the heading.
    if (f.bearingAccDeg != null && f.bearingAccDeg > LocPolicy.COURSE_MAX_BEARING_ACC_DEG) return null
    return b
}
