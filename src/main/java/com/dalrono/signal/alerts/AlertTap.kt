package com.dalrono.signal.alerts

/**
 * Routes a tap on the camera-alert notification. A missing or blank key does nothing.
 * While the device is locked the key is held until unlock ([Action.HoldUntilUnlock]);
 * otherwise it is shown on the map right away ([Action.ShowOnMap]). Pure, so the branch
 * can be unit-tested on the JVM.
 */
object AlertTap {
    sealed interface Action {
        data object None : Action
        data class HoldUntilUnlock(val key: String) : Action
        data class ShowOnMap(val key: String) : Action
    }

    /**
     * The blank check comes before the lock check, so a blank key is never held until unlock.
     */
    fun route(locked: Boolean, key: String?): Action =
        if (key.isNullOrBlank()) Action.None
        else if (locked) Action.HoldUntilUnlock(key) else Action.ShowOnMap(key)
}
