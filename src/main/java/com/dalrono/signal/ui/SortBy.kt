/*
 * Lists the sort orders, each carrying the label text to display.
 */
package com.dalrono.signal.ui

enum class SortBy(val label: String) { RSSI("RSSI"), VENDOR("Vendor"), LAST_SEEN("Last seen"), CATEGORY("Category") }
