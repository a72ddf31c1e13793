package com.dalrono.signal.online

/**
 * A normalized Traffic Watch item for in-app display. [imageUrl] is a camera image URL or null.
 */
data class TrafficItem(
    val id: String,
    val kind: TrafficKind,
    val source: TrafficSource,
    val title: String,
    val location: String,
    val detail: String,
    val lat: Double?,
    val lon: Double?,
    val timeMs: Long? = null,
    /** Expiry time in epoch-ms, or null. */
    val untilMs: Long? = null,
    /** Polyline points, or null. */
    val path: List<Pair<Double, Double>>? = null,
    val imageUrl: String? = null,
)
