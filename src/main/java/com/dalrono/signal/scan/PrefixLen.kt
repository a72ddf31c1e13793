/*
 * Turns a hex prefix into a bit length, a kind label, and a colon-grouped display string.
 */
package com.dalrono.signal.scan

/** Отображение длины префикса IEEE MA-L/MA-M/MA-S. */
object PrefixLen {
    fun bits(hex: String): Int = when (hex.length) {
        // Other lengths count four bits per hex digit, so 8 digits give 32, and empty gives 0.
        6 -> 24; 7 -> 28; 9 -> 36
        else -> if (hex.isEmpty()) 0 else hex.length * 4
    }
    fun kind(hex: String): String = when (hex.length) {
        6 -> "MA-L /24"; 7 -> "MA-M /28"; 9 -> "MA-S /36"
        else -> if (hex.isEmpty()) "—" else "prefix /${bits(hex)}"
    }
    fun display(hex: String): String =
        if (hex.isEmpty()) "—" else hex.chunked(2).joinToString(":") + " (${kind(hex)})"
}
