/*
 * Holds fixed explanatory strings about radar detection, legality and band sources; as const vals
 * in an object, they are compile-time constants inlined wherever they are used.
 */
package com.dalrono.signal.detector

/**
 * The truthful reference text about radar. These explain what a SEPARATE detector reports; the
 * phone itself detects nothing.
 */
object RadarReference {
    const val PHONE_CANNOT_DETECT =
        "Your phone cannot detect police radar or laser. Its radios don't receive X, K or Ka band " +
            "radar, and its camera isn't a lidar receiver. EzRadar shows a radar alert only when a " +
            "separate Bluetooth radar detector you've linked reports one."

    /**
     * The legal text is fixed and is not tailored to the user's location.
     */
    const val LEGAL =
        "Radar detectors are illegal in Virginia, Washington DC and in all commercial vehicles " +
            "over 10,000 lb, and on US military bases; radar jammers are illegal everywhere in " +
            "the US (FCC). Check your state's rules. Laser jammers are illegal in several states."

    /**
     * Cites where the band ranges and lidar wavelength listed in RadarBand come from.
     */
    const val SOURCES =
        "Bands: FCC 47 CFR 90.103 radiolocation allocations. " +
            "Lidar wavelength: manufacturer specs for police lidar (Class 1 laser, ~904 nm)."
}
