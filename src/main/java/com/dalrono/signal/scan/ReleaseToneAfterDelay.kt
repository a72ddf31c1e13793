package com.dalrono.signal.scan

import android.media.ToneGenerator
import kotlinx.coroutines.delay

/**
 * Release the short-lived ToneGenerator after its beep has finished.
 */
internal suspend fun releaseToneAfterDelay(ms: Int, tg: ToneGenerator) {
    // Waits the tone length plus 300 ms so release comes after the beep ends.
    try {
        delay(ms.toLong() + 300)
    } finally {
        tg.release()
    }
}
