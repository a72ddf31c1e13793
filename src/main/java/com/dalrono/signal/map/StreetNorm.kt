package com.dalrono.signal.map

/** Street-name normalization: lowercases, replaces punctuation with spaces and
 *  expands common abbreviations, so "St." vs "Street", "N" vs "North" and letter
 *  case compare equal. Pure function, no Android dependency. */
object StreetNorm {
    // "st"/"st." → street, "ave" → avenue, directions N→north, ordinals…
    private val abbr = mapOf(
        "st" to "street", "str" to "street",
        "ave" to "avenue", "av" to "avenue",
        "blvd" to "boulevard", "bl" to "boulevard",
        "dr" to "drive", "rd" to "road", "pl" to "place", "ln" to "lane",
        "ct" to "court", "hwy" to "highway", "pkwy" to "parkway",
        "ter" to "terrace", "terr" to "terrace", "cir" to "circle",
        "sq" to "square", "trl" to "trail", "cyn" to "canyon", "mt" to "mount",
        "n" to "north", "s" to "south", "e" to "east", "w" to "west",
        "ste" to "", "apt" to "", "unit" to "",
        "1st" to "1st", "first" to "1st", "second" to "2nd",
        "third" to "3rd", "fourth" to "4th", "fifth" to "5th"
    )

    /**
     * Every character that is not a letter, digit or whitespace becomes a space, so "St." yields
     * "st" and "O'Neil" yields "o neil"; lowercasing first makes the abbreviation lookup
     * case-insensitive.
     */
    fun norm(s: String): String {
        val t = s.lowercase().replace(Regex("[^\\p{L}\\p{N}\\s]"), " ")
        // The second empty-filter drops words mapped to "" (ste, apt, unit), so "Main St Apt"
        // becomes "main street" with no doubled space.
        return t.split(Regex("\\s+"))
            .filter { it.isNotEmpty() }
            .map { abbr[it] ?: it }
            .filter { it.isNotEmpty() }
            .joinToString(" ")
    }

    /** Directional words recognized as a name prefix. */
    private val dirs = setOf("north", "south", "east", "west")

    /** A normalized name with its leading directional removed ("north 4th avenue" → "4th avenue").
     *  A name that is only a direction is returned unchanged. */
    fun stripDir(n: String): String {
        val parts = n.split(" ")
        // Only the first word is checked, and a lone "north" is kept so the name never becomes
        // empty.
        return (if (parts.size > 1 && parts[0] in dirs) parts.drop(1) else parts).joinToString(" ")
    }

    /** The leading directional of a (normalized) name, or null. */
    fun dirOf(n: String): String? = n.split(" ").firstOrNull()?.takeIf { it in dirs }
}
