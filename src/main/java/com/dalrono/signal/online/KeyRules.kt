/*
 * Normalizes raw API keys: whitespace anywhere is stripped, then the remainder must pass length
 * and character checks, or null is returned.
 */
package com.dalrono.signal.online

/** Validation rules for API keys. */
object KeyRules {
    const val MIN = 16
    const val MAX = 128
    const val MASK = "\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022"

    fun normalize(raw: String): String? {
        val key = buildString { raw.forEach { if (!it.isWhitespace()) append(it) } }
        // Length is checked after stripping, with MAX inclusive: 128 characters pass, 129 fail.
        if (key.length !in MIN until MAX + 1) return null
        return key.takeIf { value ->
            value.all { c ->
                c in 'a'..'z' || c in 'A'..'Z' || c in '0'..'9' || c == '-' || c == '_'
            }
        }
    }
}
