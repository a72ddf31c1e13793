package com.dalrono.signal.alerts

/** Per-camera rule. */
data class PinRule(
    val tone: Tone? = null,
    val off: Boolean = false,
)
