/*
 * Lists the detector kinds, each with a display label, a supported flag and a note for the user
 * that explains the level of support.
 */
package com.dalrono.signal.detector

/** Which radar detector a device is, and whether EzRadar supports it. */
enum class DetectorKind(val label: String, val supported: Boolean, val note: String) {
    V1_GEN2(
        "Valentine One Gen2 (built-in Bluetooth) or V1connection LE", true,
        "Uses Valentine's published ESP protocol, read-only: EzRadar asks for the alert table and nothing else. " +
        "Works in connection with Valentine's ESP Serial Protocol; not affiliated with Valentine Research."
    ),
    /**
     * This is the only kind marked unsupported, so its note sends users to the maker's own app.
     */
    UNIDEN(
        "Uniden R-series with Bluetooth", false,
        "Uniden hasn't published a Bluetooth protocol for its detectors, and EzRadar won't reverse-engineer " +
        "or copy Uniden's app. Not supported: use Uniden's own app."
    ),
    /**
     * Counted as supported even though it plays made-up alerts instead of detecting anything.
     */
    SIMULATED(
        "Test source (simulated alerts)", true,
        "Plays made-up alerts so you can check the alert banner and notification. Every simulated alert is " +
        "labeled TEST. Nothing is detected."
    ),
}
