package com.dalrono.signal.scan

/**
 * Snapshot of the fleet-alert settings, built by [Settings.scanAlerts].
 */
data class ScanAlerts(
    /** Off by default. */
    val fleetAlerts: Boolean = false,
    val priorityAlerts: Boolean = false,
    val retentionMin: Int = DEFAULT_RETENTION_MIN,
    val safeMode: Boolean = false,
) {
    /**
     * Clamps again so a snapshot built directly still stays within 2..30 minutes; 10 minutes gives
     * 600000 ms.
     */
    val retentionMs: Long get() = retentionMin.coerceIn(MIN_RETENTION_MIN, MAX_RETENTION_MIN) * 60_000L

    companion object {
        const val MIN_RETENTION_MIN = 2
        const val MAX_RETENTION_MIN = 30
        const val DEFAULT_RETENTION_MIN = 10
    }
}
