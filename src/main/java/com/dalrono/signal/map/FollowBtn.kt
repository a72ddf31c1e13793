/*
 * Turns the follow-me on flag, follow mode and location status into one of four button states,
 * each with a short label, a spoken description and the action a tap triggers.
 */
package com.dalrono.signal.map

// View-state of the Follow-me button.
enum class FollowBtn(val label: String, val description: String) {
    OFF("Follow", "Follow my location: off. Tap to start following your GPS position."),
    ACTIVE("Following", "Following your location. Tap or long-press to stop following."),
    PAUSED("Paused", "Follow paused because you moved the map. Tap to re-center and resume. Long-press to stop."),
    ERROR("No GPS", "Location unavailable. Tap to try again. Long-press to stop.");

    /** What a tap does in this state. */
    val tap: Tap get() = when (this) {
        OFF -> Tap.START
        ACTIVE -> Tap.STOP
        PAUSED -> Tap.RESUME
        ERROR -> Tap.RETRY
    }

    enum class Tap { START, STOP, RESUME, RETRY }

    companion object {
        fun of(on: Boolean, mode: FollowMode, status: LocStatus): FollowBtn = when {
            !on -> OFF
            // Checked before the mode, so disabled location or a missing permission shows No GPS
            // even when the map has been panned.
            status == LocStatus.LOCATION_OFF || status == LocStatus.NO_PERMISSION -> ERROR
            mode == FollowMode.PANNED -> PAUSED
            else -> ACTIVE
        }
    }
}
