package com.dalrono.signal.map

import android.os.SystemClock

/** Monotonic nanosecond clock handed to the live location on the map screen. */
internal object ElapsedRealtimeNanos : () -> Long {
    /**
     * Counts through deep sleep and never jumps when wall-clock time changes.
     */
    override fun invoke(): Long = SystemClock.elapsedRealtimeNanos()
}
