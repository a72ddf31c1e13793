package com.dalrono.signal.scan

import android.content.Context
import android.content.SharedPreferences
import com.dalrono.signal.intel.FollowPrefs

/** Tiny persistent settings backed by SharedPreferences. */
class Settings(ctx: Context) {
    /**
     * Every property reads and writes this private file directly, with nothing cached here.
     */
    private val p = ctx.getSharedPreferences("signal", Context.MODE_PRIVATE)

    /**
     * apply() updates memory at once and writes to disk in the background, so a read right after a
     * set sees the new value.
     */
    var soundEnabled: Boolean
        get() = p.getBoolean("sound", true)
        set(v) { p.edit().putBoolean("sound", v).apply() }

    var bleEnabled: Boolean
        get() = p.getBoolean("ble", true)
        set(v) { p.edit().putBoolean("ble", v).apply() }

    /**
     * Seconds, default 120, and stored unclamped, unlike the fleet window.
     */
    var cooldownSec: Int
        get() = p.getInt("cooldown", 120)
        set(v) { p.edit().putInt("cooldown", v).apply() }

    /** Followed fingerprints. */
    var follow: Set<String>
        get() = p.getStringSet("follow", emptySet())!!.toSet()
        set(v) { p.edit().putStringSet("follow", v).apply() }

    /** Last-known map layer selection; null when unset. */
    var mapLayers: String?
        get() = p.getString("map_layers", null)
        set(v) { p.edit().putString("map_layers", v).apply() }

    /** Last-known device-feed filter; null when unset. */
    var viewFilter: String?
        get() = p.getString("view_filter", null)
        set(v) { p.edit().putString("view_filter", v).apply() }

    // Fleet and priority alerts, both off by default.
    var fleetAlerts: Boolean
        get() = p.getBoolean("fleet_alerts", false)
        set(v) { p.edit().putBoolean("fleet_alerts", v).apply() }

    var priorityAlerts: Boolean
        get() = p.getBoolean("priority_alerts", false)
        set(v) { p.edit().putBoolean("priority_alerts", v).apply() }

    // Fleet-window length in minutes, clamped to 2..30 on read and write.
    var fleetRetentionMin: Int
        get() = p.getInt("fleet_retention_min", ScanAlerts.DEFAULT_RETENTION_MIN).coerceIn(ScanAlerts.MIN_RETENTION_MIN, ScanAlerts.MAX_RETENTION_MIN)
        set(v) { p.edit().putInt("fleet_retention_min", v.coerceIn(ScanAlerts.MIN_RETENTION_MIN, ScanAlerts.MAX_RETENTION_MIN)).apply() }

    // Default off.
    var safeMode: Boolean
        get() = p.getBoolean("safe_mode", false)
        set(v) { p.edit().putBoolean("safe_mode", v).apply() }

    /** Snapshot of the fleet-alert settings (see ScanAlerts). */
    fun scanAlerts() = ScanAlerts(fleetAlerts, priorityAlerts, fleetRetentionMin, safeMode)

    // Passive intel baseline and its location enrichment, both on by default.
    var baselineOn: Boolean
        get() = p.getBoolean("baseline_on", true)
        set(v) { p.edit().putBoolean("baseline_on", v).apply() }

    var baselineLocation: Boolean
        get() = p.getBoolean("baseline_location", true)
        set(v) { p.edit().putBoolean("baseline_location", v).apply() }

    // Raw addresses in debrief exports, off by default.
    var debriefRawAddresses: Boolean
        get() = p.getBoolean("debrief_raw", false)
        set(v) { p.edit().putBoolean("debrief_raw", v).apply() }

    // Addresses the owner marked as their own hardware.
    var mine: Set<String>
        get() = p.getStringSet("mine", emptySet())!!.toSet()
        set(v) { p.edit().putStringSet("mine", v).apply() }

    /**
     * Bundles the four intel settings as read at call time.
     */
    fun intelPrefs() = IntelPrefs(baselineOn, baselineLocation, debriefRawAddresses, mine)

    // Follow-me alert settings: switch (default on), minimum places,
    // spread in metres and minutes, plus addresses marked safe.
    var followEnabled: Boolean
        get() = p.getBoolean("follow_alerts", true)
        set(v) { p.edit().putBoolean("follow_alerts", v).apply() }

    /**
     * The setter stores values unclamped; only followPrefs and setFollowPrefs apply clamping.
     */
    var followPlaces: Int
        get() = p.getInt("follow_places", FollowPrefs.DEFAULT_PLACES)
        set(v) { p.edit().putInt("follow_places", v).apply() }

    var followSpreadM: Int
        get() = p.getInt("follow_spread_m", FollowPrefs.DEFAULT_SPREAD_M)
        set(v) { p.edit().putInt("follow_spread_m", v).apply() }

    var followMinutes: Int
        get() = p.getInt("follow_minutes", FollowPrefs.DEFAULT_MINUTES)
        set(v) { p.edit().putInt("follow_minutes", v).apply() }

    /**
     * toSet copies the stored set, because the set getStringSet returns must not be modified.
     */
    var followSafe: Set<String>
        get() = p.getStringSet("follow_safe", emptySet())!!.toSet()
        set(v) { p.edit().putStringSet("follow_safe", v).apply() }

    /**
     * Clamps on read, so out-of-range stored values never reach callers of this method.
     */
    fun followPrefs(): FollowPrefs = FollowPrefs(
        followEnabled, followPlaces, followSpreadM, followMinutes,
    ).clamped()

    /**
     * followSafe is neither read nor written here and has its own property.
     */
    fun setFollowPrefs(f: FollowPrefs) {
        // Clamps before storing, so the persisted values match what followPrefs returns.
        val c = f.clamped()
        followEnabled = c.enabled
        followPlaces = c.minPlaces
        followSpreadM = c.minSpreadM
        followMinutes = c.minMinutes
    }
}
