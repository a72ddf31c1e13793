package com.dalrono.signal.detector

/**
 * Reassembles a complete alert table from individually-pushed rows: rows are collected by index,
 * and a row with count == 0 clears the table.
 */
internal class EspAlertTable {
    private val rows = HashMap<Int, EspAlert>()
    private var want = -1

    /** Add a row; when a full, contiguous table is present, return it and reset. */
    fun add(a: EspAlert): List<EspAlert>? {
        if (a.count == 0) {
            rows.clear(); want = -1; return emptyList()           // NO alerts — clear all
        }
        // A different count starts a new table, so rows kept from an older count are dropped.
        if (a.count != want) { rows.clear(); want = a.count }
        rows[a.index] = a
        if (rows.size == want) {
            // Rows are indexed from 1: with count 3, rows 1, 2 and 3 form the table in that order.
            val ordered = (1..want).map { rows[it] }
            if (ordered.any { it == null }) return null
            rows.clear(); want = -1
            return ordered.filterNotNull()
        }
        return null
    }
}
