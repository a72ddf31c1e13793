package com.dalrono.signal.ui

import com.dalrono.signal.lock.UnlockResult

/**
 * The lock screen's state after an unlock attempt. Success clears everything; a failure carries
 * the wait it earned, which the lock screen counts down.
 */
internal fun unlockMessage(r: UnlockResult): LockUi = when (r) {
    UnlockResult.Ok -> LockUi()
    is UnlockResult.Wrong -> LockUi(waitMs = r.waitMs, message = "Wrong PIN.")
    is UnlockResult.Throttled -> LockUi(waitMs = r.waitMs, message = "Too many attempts.")
}
