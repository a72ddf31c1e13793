package com.dalrono.signal.scan

import com.dalrono.signal.data.DeviceEntity

/**
 * Decides what a device result means: how long it stays live, whether it is live, and whether it
 * may notify.
 */
object AlertPolicy {
    /** Opportunistic devices leave the list after this much silence. */
    const val DEFAULT_LIVE_MS = 120_000L

    /** Recency window for the combined findings list, independent of per-category retention. */
    const val LIST_RECENT_MS = 300_000L

    /**
     * A vendor match alone, regardless of alerts.priorityAlerts, so priority devices keep the user
     * retention even with priority alerts off.
     */
    fun isPriority(d: DeviceEntity): Boolean = PriorityVendors.matches(d.vendor)

    fun isPriority(v: DeviceView): Boolean = isPriority(v.d)

    /** Fleet infrastructure and priority vendors are kept for the user-selected retention. */
    fun retained(v: DeviceView): Boolean =
        v.d.category == Category.FLEET.code.toString() || isPriority(v)

    /** How long this entry stays live — user setting for retained devices, default otherwise. */
    fun liveMs(v: DeviceView, alerts: ScanAlerts): Long = if (retained(v)) alerts.retentionMs else DEFAULT_LIVE_MS

    /** Live = heard recently enough that [now] should still show it. */
    fun isLive(v: DeviceView, now: Long, alerts: ScanAlerts): Boolean = (now - v.d.lastSeen) < liveMs(v, alerts)

    /** Why this device would interrupt the user, or NONE. A mute wins over a watch, a watch over vendor matches. */
    fun kind(v: DeviceView, alerts: ScanAlerts): AlertKind = kind(v.decision, v.d, alerts)

    fun kind(decision: Decision, d: DeviceEntity, alerts: ScanAlerts): AlertKind = when {
        decision.mute != null -> AlertKind.MUTED
        decision.watch != null -> AlertKind.WATCH
        // Priority is checked before fleet, so a device that is both reports PRIORITY.
        alerts.priorityAlerts && PriorityVendors.matches(d.vendor) -> AlertKind.PRIORITY
        // Categories are stored as strings, so the code is compared in its string form.
        alerts.fleetAlerts && d.category == Category.FLEET.code.toString() -> AlertKind.FLEET
        else -> AlertKind.NONE
    }

    fun shouldAlert(v: DeviceView, alerts: ScanAlerts): Boolean = shouldAlert(v.decision, v.d, alerts)

    /**
     * MUTED and NONE never alert, so a mute silences a watched device.
     */
    fun shouldAlert(decision: Decision, d: DeviceEntity, alerts: ScanAlerts): Boolean =
        kind(decision, d, alerts).let { it == AlertKind.WATCH || it == AlertKind.FLEET || it == AlertKind.PRIORITY }

    /**
     * Every other kind, NONE and MUTED included, gets the watch title.
     */
    fun notifyTitle(kind: AlertKind): String = when (kind) {
        AlertKind.PRIORITY -> "Priority vendor match"
        AlertKind.FLEET -> "Fleet vendor match"
        else -> "Watch match"
    }
}
