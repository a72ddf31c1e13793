/*
 * Checks whether a vendor name begins with one of four fixed names, ignoring case.
 */
package com.dalrono.signal.scan

/** Приоритетные производители (сопоставление по имени вендора). */
object PriorityVendors {
    private val pats = listOf(
        Regex("^axon enterprise", RegexOption.IGNORE_CASE),
        Regex("^digital ally", RegexOption.IGNORE_CASE),
        Regex("^watchguard video", RegexOption.IGNORE_CASE),
        Regex("^motorola solutions", RegexOption.IGNORE_CASE),
    )
    fun matches(vendor: String): Boolean {
        // Trimming first lets names with leading spaces still hit the ^ anchors; a blank name
        // never matches anything.
        val v = vendor.trim()
        if (v.isEmpty()) return false
        return pats.any { it.containsMatchIn(v) }
    }
}
