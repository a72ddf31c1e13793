package com.dalrono.signal.map

/** Everything the puck shows. */
data class LocUi(
    val status: LocStatus = LocStatus.OFF,
    val fix: Fix? = null,
    /** Caption age. Null hides it. */
    val ageMs: Long? = null,
    /** Time spent WAITING. */
    val waitingMs: Long = 0L,
    val rejected: String? = null,
    /** A one-line note. */
    val note: String = "",
) {
    /** A puck is drawn when there is a fix and follow is on. */
    val shown: Boolean get() = fix != null && status != LocStatus.OFF

}
