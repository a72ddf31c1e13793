package com.dalrono.signal.scan

/** Alert state of a device with its display label. */
enum class AlertState(val label: String) { NONE("—"), WATCH("WATCH"), MUTED("Muted") }
