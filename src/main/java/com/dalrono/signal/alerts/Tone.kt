/*
 * Lists the alert tones a user can pick, each pairing a shown label with a raw string key.
 */
package com.dalrono.signal.alerts

/** User-selectable alert tones. */
enum class Tone(val label: String, val raw: String) {
    CHIME("Chime (two rising notes)", "tone_chime"),
    TRIPLE("Triple beep", "tone_triple"),
    PULSE("Low double pulse", "tone_pulse"),
    RISING("Rising sweep", "tone_rising"),
    DING("Single ding", "tone_ding"),
    BELL("Two-tone bell", "tone_bell"),
}
