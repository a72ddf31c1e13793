package com.dalrono.signal.alerts

/**
 * Notification channel ids for camera alerts: a status channel, a silent channel
 * and one channel per tone.
 */
object AlertChannels {

    const val STATUS = "cam_alert_status"
    const val SILENT = "cam_alert_silent"

    /**
     * Built from the enum name, so renaming a Tone yields a new channel id, and the user's
     * settings for the old id do not carry over.
     */
    fun forTone(t: Tone) = "cam_alert_tone_${t.name.lowercase()}"

    /** The channel for this event. Muted and silent-by-policy both go to the
     *  shared silent channel. */
    fun forEvent(e: AlertEvent): String =
        if (e.silent || e.tone == null) SILENT else forTone(e.tone)

    /**
     * Every id this object can return.
     */
    fun all(): List<String> =
        listOf(STATUS, SILENT) + Tone.entries.map(::forTone)
}
