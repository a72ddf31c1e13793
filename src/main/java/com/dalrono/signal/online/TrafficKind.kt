package com.dalrono.signal.online

/** Category of a traffic item, with its display label. */
enum class TrafficKind(val label: String) {
    /**
     * Each label is user-facing display text, so renaming a constant leaves what users see
     * unchanged.
     */
    CRASH("Crash"),
    HAZARD("Hazard"),
    CLOSURE("Closure"),
    LANE_CLOSURE("Lane closure"),
    CHAIN("Chain control"),
    SIGN("Message sign"),
    OTHER("Other CHP incident"),
    WORK_ZONE("Work zone"),
    ROAD_REPORT("Road & weather"),
    /** A generic incident with no finer category. */
    INCIDENT("Incident"),
    /** A roadside camera. */
    CAMERA("Camera"),
}
