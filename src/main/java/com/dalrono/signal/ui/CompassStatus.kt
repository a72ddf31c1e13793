package com.dalrono.signal.ui

/**
 * Live state of the magnetometer-heading compass. It must never show a needle without
 * saying how good it is — a confident-looking arrow with bad calibration is worse than
 * STARTING.
 */
enum class CompassStatus {
    /** Listeners attached, no heading computed yet. */
    STARTING,
    /** Fusion running, accuracy sane — the arrow is shown unquestioned. */
    OK,
    /** Arrow shown but flagged as low-accuracy (magnetometer LOW / σ > 25°). */
    LOW_ACCURACY,
    /** Magnetometer UNRELIABLE/NO_CONTACT or σ > 45° — needs calibration. */
    NEEDS_CALIBRATION,
    /** Device lacks the needed sensors — arrow hidden. */
    UNAVAILABLE,
}
