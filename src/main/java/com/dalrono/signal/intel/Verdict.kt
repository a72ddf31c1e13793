package com.dalrono.signal.intel

/**
 * A classification verdict, split into two statements:
 * - [family]: the family the signal is attributed to.
 * - [level]/[familyDetected]: to what confidence ([Level]) a tracker was seen,
 *   and whether a known tracker family was detected ([familyDetected]).
 */
data class Verdict(
    val family: Family,
    val level: Level,
    /** True when a known tracker family was detected. */
    val familyDetected: Boolean,
    val headline: String,
    val familyLine: String,
    val matches: List<SigMatch>,
    /** Other families that the evidence did not rule out. */
    val alsoPossible: List<Family> = emptyList(),
) {
    /** Short ribbon text: "DETECTED · <headline>" or "POSSIBLE · <family>". */
    val badge: String
        get() = if (level == Level.DETECTED)
            "DETECTED · ${headline.removePrefix("Detected: ").uppercase()}"
        else "POSSIBLE · ${family.short}"

    /** Evidence bullet lines for the detail screen. */
    val evidence: List<String>
        get() = matches.map { it.line } +
            matches.map { it.sig.note }.filter { it.isNotBlank() }.distinct()

    /** 3 = family detected · 2 = other detected · 1 = possible. */
    val rank: Int
        get() = when {
            // Checked first, so a family detection ranks 3 whatever [level] says.
            familyDetected -> 3
            // A detection with no family ranks 2; every other verdict ranks 1, whatever its
            // matches.
            level == Level.DETECTED -> 2
            else -> 1
        }
}
