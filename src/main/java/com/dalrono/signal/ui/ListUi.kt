/*
 * Holds the device list's sort order and its recent-only filter.
 */
package com.dalrono.signal.ui

data class ListUi(
    val sort: SortBy = SortBy.RSSI,
    val recentOnly: Boolean = true,
)
