package com.dalrono.signal.detector

/**
 * A "radar-in-use" notice for the UI. EzRadar does not detect radar itself. When a separate
 * Bluetooth radar detector the driver owns reports an alert, it is shown here. Otherwise the app
 * only describes what that detector is sending.
 */
data class RadarNotice(
    val active: Boolean = false,
    val alerts: List<DetectorAlert> = emptyList(),
    /** When the current notice was raised. */
    val since: Long = 0L,
    /** Last time the detector sent anything, alert or not. */
    val lastDataAt: Long = 0L,
    /** True when nothing has been heard from a linked detector for a while. */
    val stale: Boolean = false,
    /** True only when the alert came from a test source, never from a real detector. */
    val simulated: Boolean = false,
) {
    /**
     * The first alert flagged priority wins, else the first alert, and null when the list is
     * empty.
     */
    val primary: DetectorAlert? get() = alerts.firstOrNull { it.priority } ?: alerts.firstOrNull()

    val title: String
        get() = when {
            // Simulated is checked before plain active, so a test alert never gets the real title.
            active && simulated -> "TEST · Radar use in progress (simulated)"
            active -> "Radar use in progress"
            // Active outranks stale, so an alert still shows when stale is also set.
            stale -> "Detector link quiet"
            else -> "Detector linked · no alerts"
        }

    val body: String
        get() = when {
            // With two alerts, their bandText values are joined by "; " before the closing
            // sentence.
            active ->
                "Reported by your radar detector: " +
                    alerts.joinToString("; ") { it.bandText } +
                    if (simulated) ". Simulated test alert, not real." else ". Your phone did not detect this; the detector did."
            stale ->
                "No data from the detector for a while. Radar notices are paused until it reports again."
            else ->
                "EzRadar will show what the detector reports. The phone itself can't detect radar."
        }
}
