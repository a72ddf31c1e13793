package com.dalrono.signal.map

/** The user's view choices. manualZoom null = automatic zoom. */
data class AheadUi(
    val northUp: Boolean = false,
    val keepScreenOn: Boolean = true,
    val manualZoom: Double? = null,
)
