/*
 * Immutable flags and a set of strings, each with a default value.
 */
package com.dalrono.signal.scan

data class IntelPrefs(
    val baselineOn: Boolean = true,
    val useLocation: Boolean = true,
    val rawAddresses: Boolean = false,
    val mine: Set<String> = emptySet(),
)
