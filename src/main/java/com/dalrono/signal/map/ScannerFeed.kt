package com.dalrono.signal.map

/**
 * A feed missing either coordinate is ranked last, with no distance.
 */
data class ScannerFeed(
    val id: String,
    val name: String,
    val agency: String,
    val area: String,
    // Null for directory pages with no single location.
    val lat: Double?,
    val lon: Double?,
    val url: String,
    val source: String,
    val kind: FeedKind,
    val notes: String = "",
)
