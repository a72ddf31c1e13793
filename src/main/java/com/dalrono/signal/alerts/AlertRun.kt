package com.dalrono.signal.alerts

import com.dalrono.signal.map.LocStatus

/** Running-state snapshot of camera alerts. */
data class AlertRun(
    val running: Boolean = false,
    val gate: GateReason = GateReason.NO_FIX,
    val loc: LocStatus = LocStatus.OFF,
    val alerts: Int = 0,
    val message: String = ""
)
