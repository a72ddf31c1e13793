/*
 * Inspects only the end of a place string: regionIn tries full region names on normalised and raw
 * text, then a final two-letter code, returning a title-cased name or null; stripCalifornia is
 * independent.
 */
package com.dalrono.signal.map

import java.util.Locale

/**
 * Finds a non-California region named at the end of a place string, and strips a
 * trailing ", CA" / ", California" from raw input.
 */
internal object NotCalifornia {

    /**
     * Lower-case full names mapped to postal codes; California has no entry, and the four foreign
     * regions get an empty code, so only their names can match.
     */
    private val states = buildMap<String, String> {
        val all = listOf(
            "alabama" to "AL", "alaska" to "AK", "arizona" to "AZ", "arkansas" to "AR",
            "colorado" to "CO", "connecticut" to "CT", "delaware" to "DE", "florida" to "FL",
            "georgia" to "GA", "hawaii" to "HI", "idaho" to "ID", "illinois" to "IL",
            "indiana" to "IN", "iowa" to "IA", "kansas" to "KS", "kentucky" to "KY",
            "louisiana" to "LA", "maine" to "ME", "maryland" to "MD", "massachusetts" to "MA",
            "michigan" to "MI", "minnesota" to "MN", "mississippi" to "MS", "missouri" to "MO",
            "montana" to "MT", "nebraska" to "NE", "nevada" to "NV", "new hampshire" to "NH",
            "new jersey" to "NJ", "new mexico" to "NM", "new york" to "NY", "north carolina" to "NC",
            "north dakota" to "ND", "ohio" to "OH", "oklahoma" to "OK", "oregon" to "OR",
            "pennsylvania" to "PA", "rhode island" to "RI", "south carolina" to "SC",
            "south dakota" to "SD", "tennessee" to "TN", "texas" to "TX", "utah" to "UT",
            "vermont" to "VT", "virginia" to "VA", "washington" to "WA", "west virginia" to "WV",
            "wisconsin" to "WI", "wyoming" to "WY", "district of columbia" to "DC",
            "puerto rico" to "PR",
        )
        all.forEach { (n, a) -> put(n, a) }
        listOf("mexico", "baja california", "canada", "british columbia").forEach { put(it, "") }
    }
    /**
     * Codes the fallback accepts; mapped codes left out, such as OR or LA, are recognised only as
     * full names.
     */
    private val safeCodes = setOf(
        "AL", "AK", "AZ", "AR", "CT", "DE", "FL", "GA", "HI", "ID", "IL", "IA", "KS", "KY",
        "MD", "MA", "MI", "MN", "MS", "MO", "NV", "NH", "NJ", "NM", "NY", "NC", "ND", "OH",
        "OK", "PA", "RI", "SC", "SD", "TN", "TX", "UT", "VT", "VA", "WV", "WI", "WY", "DC",
    )

    fun regionIn(raw: String): String? {
        val s = PlaceNorm.norm(raw)
        if (s.isEmpty()) return null
        // Longest names first, so "Wheeling, West Virginia" yields West Virginia rather than
        // Virginia, and "new mexico" beats "mexico"; the regex checks the raw text after a comma,
        // ignoring case.
        for ((name, _) in states.entries.sortedByDescending { it.key.length }) {
            if (
                s == name ||
                s.endsWith(" $name") ||
                Regex(",\\s*${Regex.escape(name)}\\s*\$", RegexOption.IGNORE_CASE).containsMatchIn(raw)
            ) {
                // Title-cases each word, so "district of columbia" becomes "District Of Columbia".
                return name.split(" ").joinToString(" ") { w ->
                    w.replaceFirstChar { it.uppercase() }
                }
            }
        }
        val parts = raw.trim().split(Regex("[\\s,]+")).filter { it.isNotEmpty() }
        val last = parts.lastOrNull()?.trimEnd('.')?.uppercase(Locale.ROOT) ?: return null
        // A lone token is rejected, so "TX" alone gives null, while "Austin, tx." trims to TX and
        // yields Texas.
        if (parts.size < 2 || last.length != 2 || last !in safeCodes) return null
        // Reverse lookup by code; foreign entries hold an empty code and never match here.
        return states.entries.firstOrNull { it.value == last }?.key?.split(" ")?.joinToString(" ") { w ->
            w.replaceFirstChar { it.uppercase() }
        }
    }

    /**
     * Two passes: "Fresno, CA, USA" loses ", USA" in the first, leaving "Fresno, CA", and the
     * second removes ", CA", giving "Fresno".
     */
    fun stripCalifornia(raw: String): String =
        raw
            .replace(Regex("(?i)[,\\s]+(ca|calif|california|usa|us|united states)\\.?\\s*$"), "")
            .replace(Regex("(?i)[,\\s]+(ca|california)\\s*,?\\s*(usa|us)?\\.?\\s*$"), "")
            .trim()
}
