/*
 * Holds one keyed device's sightings, the subsets counted and kept as spots, their time span,
 * widest spread and following flag.
 */
package com.dalrono.signal.intel

/** One device's cross-location story. */
data class FollowTrack(
    val key: String,
    val kind: String,
    val sightings: List<FollowSighting>,
    val counted: List<FollowSighting>,
    val spots: List<FollowSighting>,
    val spanMs: Long,
    val maxSpreadM: Double,
    val following: Boolean,
    val why: String,
    val linkNote: String,
) {
    /**
     * Chosen from [following] alone, so span and spread never change the headline directly.
     */
    val headline: String
        get() = if (following) "Possible tracker following you" else "Tracker trail (not flagged)"
}
