package com.dalrono.signal.intel

/** Snapshot of the following-detection state. */
data class FollowSnapshot(
    val at: Long = 0L,
    val prefs: FollowPrefs = FollowPrefs(),
    val tracks: Map<String, FollowTrack> = emptyMap(),
    val following: List<FollowTrack> = emptyList(),
    val unlinked: List<UnlinkedPattern> = emptyList(),
    val lastFix: Fix? = null,
    val status: String = "Waiting for the scanner and a location fix.",
)
