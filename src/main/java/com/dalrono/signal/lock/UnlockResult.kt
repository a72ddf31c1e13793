package com.dalrono.signal.lock

/** Outcome of an unlock attempt. */
sealed interface UnlockResult {
    data object Ok : UnlockResult;
    data class Wrong(val waitMs: Long, val failures: Int) : UnlockResult;
    /**
     * Unlike Wrong, this result carries no failure count.
     */
    data class Throttled(val waitMs: Long) : UnlockResult;
}
