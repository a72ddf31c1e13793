package com.dalrono.signal.detector

/**
 * Alert state machine for detector alert tables.
 *
 * Displayed alerts clear after [CLEAR_MS] without a non-empty table. When no data at all arrives
 * for [STALE_MS], [onTick] clears the banner and marks the notice stale.
 */
class DetectorAlertEngine {

    var notice: RadarNotice = RadarNotice()
        private set
    /** Detector clock of the last sound, so triggers stay spaced and bursty input can't spam tones. */
    private var lastSoundAt = Long.MIN_VALUE
    /** Bands of the last non-empty table; a table without a new band doesn't re-sound. */
    private var lastBands: Set<RadarBand> = emptySet()
    /** When a non-empty table was last seen. */
    private var lastNonEmpty = 0L

    /**
     * Feed one parsed table.
     * @return the alert to sound, or null for no trigger.
     */
    fun onTable(table: List<DetectorAlert>, now: Long, simulated: Boolean = false): DetectorAlert? {
        // Drop entries with neither a known band nor a frequency.
        val alerts = table.filterNot { it.band == RadarBand.UNKNOWN && it.freqMHz == null }
        if (alerts.isEmpty()) {
            // Empty tables within CLEAR_MS of the last non-empty one keep the banner. For example,
            // with data at 10000, an empty table at 12500 keeps it and one at 13000 clears it.
            notice = if (notice.active && now - lastNonEmpty < CLEAR_MS) {
                notice.copy(lastDataAt = now, stale = false)   // inside the grace window: keep showing
            } else {
                RadarNotice(lastDataAt = now, simulated = simulated)
            }
            // With the banner cleared, forgetting the bands makes the next non-empty table sound
            // as new.
            if (!notice.active) lastBands = emptySet()
            return null
        }
        lastNonEmpty = now
        val bands = alerts.map { it.band }.toSet()
        // The alert counts as new when the banner was inactive or a band outside the last set
        // appears. A subset of earlier bands never re-sounds.
        val newAlert = !notice.active || !lastBands.containsAll(bands)
        notice = RadarNotice(
            active = true,
            alerts = alerts.sortedByDescending { it.priority },
            since = if (notice.active) notice.since else now,
            lastDataAt = now,
            stale = false,
            simulated = simulated,
        )
        lastBands = bands
        // The sentinel check comes first because now - Long.MIN_VALUE would overflow. A new band
        // within MIN_GAP_MS updates the banner silently.
        if (newAlert && (lastSoundAt == Long.MIN_VALUE || now - lastSoundAt >= MIN_GAP_MS)) {
            lastSoundAt = now
            return notice.primary
        }
        return null
    }

    /** Call periodically with the detector clock: fades a stale banner and applies the clear grace. */
    fun onTick(now: Long) {
        when {
            // Staleness is checked before the clear grace. A lastDataAt of 0 means no data has
            // arrived yet.
            notice.lastDataAt != 0L && now - notice.lastDataAt > STALE_MS -> {
                notice = RadarNotice(lastDataAt = notice.lastDataAt, stale = true, simulated = notice.simulated)
                lastBands = emptySet()
            }
            // Clears only after empty tables or alive signals came in since the last alert. Total
            // silence is left to the stale branch.
            notice.active && now - lastNonEmpty >= CLEAR_MS && notice.lastDataAt > lastNonEmpty -> {
                notice = RadarNotice(lastDataAt = notice.lastDataAt, simulated = notice.simulated)
                lastBands = emptySet()
            }
        }
    }

    /** The detector is still sending: refresh the data time and clear staleness. */
    fun onAlive(now: Long) {
        // Keeps the current alerts and active state and only refreshes timing.
        notice = if (notice.stale) notice.copy(lastDataAt = now, stale = false)
                 else notice.copy(lastDataAt = now)
    }

    fun reset() {
        notice = RadarNotice()
        // Restoring the sentinel lets the first alert after a reset sound at once.
        lastBands = emptySet(); lastNonEmpty = 0L; lastSoundAt = Long.MIN_VALUE
    }

    companion object {
        const val CLEAR_MS = 3000L     // grace before an active notice clears after empty tables
        const val MIN_GAP_MS = 5000L   // detector clock: min spacing between sounds
        const val STALE_MS = 8000L     // no data at all for this long = stale
    }
}
