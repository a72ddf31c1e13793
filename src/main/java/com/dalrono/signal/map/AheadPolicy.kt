package com.dalrono.signal.map

/**
 * "What's ahead" settings — one source of truth.
 */
object AheadPolicy {
    /** Forward cone half-angle: looking ahead — one direction, not a full compass. */
    const val CONE_HALF_DEG = 35f
    /** Maximum number of nearest items listed together. */
    const val MAX_LIST = 4
    /** Player's vertical position as a fraction of the height, from the top. */
    const val ANCHOR_Y = 0.70f
    /** Moving is entered above 1.2 m/s and left below 0.6 m/s. */
    const val MOVE_ENTER_MPS = 1.2f
    /**
     * The gap between enter and exit speeds keeps a speed hovering near one threshold from
     * flipping the moving state. ANCHOR_Y matches AheadFrame's default anchorY.
     */
    const val MOVE_EXIT_MPS = 0.6f
    /** A course is trusted only with a location accuracy of at most 35 m. */
    const val COURSE_MAX_ACCURACY_M = 35f
    /** A course older than 4 s or with a bearing accuracy worse than 45° is not
     *  trusted as forward. */
    const val COURSE_MAX_AGE_MS = 4_000L
    const val COURSE_MAX_BEARING_ACC_DEG = 45f
}
