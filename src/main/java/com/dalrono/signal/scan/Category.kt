/*
 * Maps single-character codes to device categories, with UNKNOWN as the fallback for empty or
 * unmatched input.
 */
package com.dalrono.signal.scan

/** Mutually-exclusive device category. */
enum class Category(val code: Char, val label: String) {
    FLEET('F', "Fleet / Cellular"),
    INFRA('I', "Infrastructure"),
    CONSUMER('C', "Consumer"),
    CUSTOM('X', "Custom"),
    UNKNOWN('U', "Unclassified");

    companion object {
        fun fromCode(c: Char): Category = entries.firstOrNull { it.code == c } ?: UNKNOWN
        /**
         * Only the first character is read, so "FX" yields FLEET.
         */
        fun of(code: String): Category = if (code.isEmpty()) UNKNOWN else fromCode(code[0])
    }
}
