package com.dalrono.signal.online

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Foreground-only poller: ticks [block] every [intervalMs] while running,
 * starting immediately. Nothing runs off-screen (start/stop from lifecycle).
 * [scope] is injected; the class holds no Android references.
 */
class ForegroundPoller(
    private val scope: CoroutineScope,
    /** Re-read live (mutable) so a setting change applies to the next tick
     *  without restarting the poller. */
    private val intervalMs: () -> Long,
    /** Minimum wall-clock gap before re-ticking after a restart. Enforced
     *  here (not in the block) so the floor applies to every restart. */
    private val minGapMs: Long = 0L,
    /** Injectable for tests. */
    private val clock: () -> Long,
    private val block: suspend () -> Unit
) {
    private var job: Job? = null

    /** Epoch-ms of the most recent tick start (null = never ticked since
     *  the last refreshNow()). Survives job cancellation (unlike
     *  a loop-local), so a restart can enforce [minGapMs] against it. */
    @Volatile
    var lastRunMs: Long? = null
        private set

    val running: Boolean get() = job?.isActive == true

    fun start() {
        // Repeated start() calls while the loop is still active do nothing, so this path never
        // launches a second concurrent loop.
        if (running) return
        job = scope.launch {
            // After a restart, wait out the rest of minGapMs since the last tick. For example,
            // with minGapMs 30000 and the last tick 10000 ms ago, this delays 20000. It is skipped
            // when lastRunMs is null.
            lastRunMs?.let { last ->
                val remaining = minGapMs - (clock() - last)
                if (remaining > 0) delay(remaining)
            }
            while (isActive) {
                // Stamped before block() so the gap counts from tick start, even if block throws
                // or is cancelled.
                lastRunMs = clock()
                block()
                delay(intervalMs())
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
    }

    /**
     * Immediate refresh on demand: restarts the tick loop (an
     * immediate run, then the normal cadence resumes) — unless the last
     * tick started fewer than [minGapMs] ago, in which case it's refused
     * entirely (no restart either) so repeated requests can't bypass the
     * poll-pacing floor.
     *
     * Returns `false` when the cooldown blocked the request;
     * `true` means a fresh tick was started.
     */
    fun refreshNow(): Boolean {
        val last = lastRunMs
        // With the default minGapMs of 0, a non-negative elapsed time never blocks a refresh.
        if (last != null && clock() - last < minGapMs) return false
        stop()
        // Cleared so start() skips its minGapMs wait and ticks at once; the cooldown was already
        // checked above.
        lastRunMs = null
        start()
        return true
    }
}
