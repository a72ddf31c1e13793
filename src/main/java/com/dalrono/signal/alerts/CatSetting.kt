package com.dalrono.signal.alerts

/** User controls for one category. */
data class CatSetting(
    val on: Boolean,
    val tone: Tone,
)
