package com.dalrono.signal.scan

/** Why a device would alert the user, if at all. */
enum class AlertKind { NONE, MUTED, WATCH, FLEET, PRIORITY }
