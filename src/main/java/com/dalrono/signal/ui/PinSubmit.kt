package com.dalrono.signal.ui

import androidx.compose.runtime.MutableIntState

/**
 * The PIN dialog's submit for one [mode]: (current, new, confirm) -> the lock's refusal or null.
 * A change that went through re-applies the window flags (a PIN set or removed turns FLAG_SECURE
 * on or off) and bumps safetyTick, so the safety screen re-reads the lock.
 */
internal class PinSubmit(
    private val mode: PinMode,
    private val activity: MainActivity,
    private val safetyTick: MutableIntState,
) : (String, String, String) -> String? {

    override fun invoke(current: String, new: String, confirm: String): String? {
        val lock = activity.lock
        val error = when (mode) {
            PinMode.SETUP -> lock.setup(new, confirm)
            PinMode.CHANGE -> lock.changePin(current, new, confirm)
            PinMode.DISABLE -> lock.disable(current)
        }
        if (error == null) {
            activity.applySecure()
            safetyTick.intValue++
        }
        return error
    }
}
