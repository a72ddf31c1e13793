package com.dalrono.signal.alerts

/** What was shown last, for the visible confirmation in the app. */
data class ShownAlert(
    val key: String,
    val title: String,
    val text: String,
    val atElapsedMs: Long,
    val silent: Boolean,
)
