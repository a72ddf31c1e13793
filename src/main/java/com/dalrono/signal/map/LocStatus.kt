package com.dalrono.signal.map

/** What the location puck is telling the user. */
enum class LocStatus(val label: String) {
    /** Follow disabled — the normal, quiet state. */
    OFF("Follow off"),
    /** No usable fix yet. */
    WAITING("Waiting for GPS fix"),
    /** Tracking a live fix. */
    LIVE("Live GPS"),
    /** The last fix is too old to trust. */
    STALE("Location is stale"),
    /** The OS location master switch is off. */
    LOCATION_OFF("Location services are off"),
    /** Permission not granted. */
    NO_PERMISSION("No location permission"),
    /** Only coarse location is available. */
    APPROXIMATE("Approximate location only"),
}
