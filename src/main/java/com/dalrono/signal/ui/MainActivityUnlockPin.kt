package com.dalrono.signal.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Verify the PIN off the main thread and show the outcome on the lock screen. */
internal suspend fun MainActivity.unlockPin(pin: String) {
    val result = withContext(Dispatchers.Default) { lock.unlock(pin) }
    // This runs after withContext resumes on the caller's dispatcher, not on Default.
    lockUi = unlockMessage(result)
}
