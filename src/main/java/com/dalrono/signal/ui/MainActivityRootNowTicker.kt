package com.dalrono.signal.ui

import androidx.compose.runtime.MutableLongState
import kotlinx.coroutines.delay

/**
 * Sets `now` to the current time every second, until the coroutine is cancelled.
 */
internal suspend fun runNowTicker(now: MutableLongState) {
    while (true) {
        now.longValue = System.currentTimeMillis()
        // delay is the cancellation point. The loop ends only by cancellation thrown here.
        delay(1_000L)
    }
}
