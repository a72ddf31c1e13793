package com.dalrono.signal.ui

/** The Rules tab's alert settings, in the order the root builds them. The cooldown is in seconds. */
data class AlertSettingsUi(
    val sound: Boolean,
    val cooldownSec: Int,
    val ble: Boolean,
    val fleetAlerts: Boolean,
    val priorityAlerts: Boolean,
    val retentionMin: Int,
    val safeMode: Boolean,
)
