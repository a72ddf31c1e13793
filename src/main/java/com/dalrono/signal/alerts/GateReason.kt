package com.dalrono.signal.alerts

/**
 * Trust gate that decides whether we may judge proximity at all; [text] says
 * why alerts are on or off.
 */
enum class GateReason(val text: String) {
    /**
     * Only OK lets alerts fire; each other value names the blocking condition.
     */
    OK("GPS live"),
    NO_FIX("No current GPS fix: no alerts"),
    STALE("GPS fix not current: no alerts"),
    INACCURATE("GPS accuracy too low for this radius: no alerts"),
    APPROXIMATE("Approximate location only: no alerts"),
}
