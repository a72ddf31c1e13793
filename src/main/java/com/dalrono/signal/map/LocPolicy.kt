package com.dalrono.signal.map

/** Thresholds for trusting a fix. */
object LocPolicy {
    /** A single hop this fast is a glitch, not travel. */
    const val MAX_SPEED_MPS = 120.0
    /** Radii above this are useless to a driver. */
    const val MAX_ACCURACY_M = 2_000f
    /** Oldest *cache* we will pan to as a starting estimate. */
    const val CACHED_MAX_AGE_MS = 30_000L
    /** How long a live fix stays trusted without a new one. */
    const val LIVE_MAX_AGE_MS = 10_000L
    /** How long GPS fixes are preferred. */
    const val GPS_PREFERRED_MS = 5_000L
    /** Below this speed GPS bearing is noise that sends the cone spinning. */
    const val COURSE_MIN_SPEED_MPS = 2.5f
    /** Despite the name this gates the *location* accuracy radius, not the
     *  bearing error — the bearing gate below is the real test. */
    const val COURSE_MAX_ACCURACY_M = 30f
    /** Worst GPS bearing-accuracy (degrees) we will point the cone with. */
    const val COURSE_MAX_BEARING_ACC_DEG = 30f
}
