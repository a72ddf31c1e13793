/*
 * Enumerates anomaly flag kinds, each pairing an uppercase badge with a longer explanatory label.
 */
package com.dalrono.signal.intel

/** Anomaly flag classes. */
enum class Flag(val badge: String, val label: String) {
    NEW_HERE("NEW HERE", "New at this place"),
    STRONGER("STRONGER THAN USUAL", "Much stronger than its usual level here"),
    MULTI_PLACE("SEEN AT MULTIPLE PLACES", "Heard at separate places in the last 24 h"),
}
