/*
 * Immutable grouping of members with window and place counts, first/last-seen bounds, and
 * evidence.
 */
package com.dalrono.signal.intel

data class Cluster(
    val id: String,
    val members: List<String>,
    val windows: Int,
    val firstSeen: Long,
    val lastSeen: Long,
    val places: Int,
    val evidence: List<String>,
)
