package com.dalrono.signal.detector

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** App-wide detector state. */
object DetectorHub {
    val link = MutableStateFlow<LinkState>(LinkState.NoDetector)
    val notice = MutableStateFlow(RadarNotice())
    /**
     * Read-only view of link for consumers.
     */
    val linkState: StateFlow<LinkState> get() = link

    /** Recent human-readable events; the last 30 are kept. */
    val log = MutableStateFlow<List<String>>(emptyList())
    fun note(s: String) {
        // The new entry is appended first, so takeLast drops the oldest entries and keeps the
        // newest 30.
        log.value = (log.value + s).takeLast(30)
    }
}
