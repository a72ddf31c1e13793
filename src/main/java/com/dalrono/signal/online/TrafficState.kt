/*
 * Snapshot of traffic items and per-source status that TrafficRepo replaces on each refresh.
 */
package com.dalrono.signal.online

data class TrafficState(
    val items: List<TrafficItem> = emptyList(),
    val status: Map<TrafficSource, SourceStatus> = emptyMap(),
    val loading: Boolean = false,
    val note: String? = null,
)
