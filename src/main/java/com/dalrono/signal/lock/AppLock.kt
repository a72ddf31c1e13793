package com.dalrono.signal.lock

/**
 * App PIN lock. An unlock accepts nothing but the right PIN.
 *
 * The failure delay is persisted in the [LockStore], so restarting the
 * process between attempts does not reset it.
 *
 * [locked] is volatile so reads from other threads see the latest state.
 */
class AppLock(
    private val store: LockStore,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    /** Volatile so observers on other threads see writes. */
    @Volatile var locked: Boolean = isSet
        /**
         * Starts locked whenever a record is already stored.
         */
        private set

    /**
     * Observe every lock-state change. Called immediately with the current state.
     * Listeners run on the mutating thread: UI observers must hop to Main.
     */
    private val listeners = java.util.concurrent.CopyOnWriteArrayList<(Boolean) -> Unit>()
    /**
     * The new listener gets the current state at once. CopyOnWriteArrayList lets listeners be
     * added or removed while set() iterates.
     */
    fun observe(l: (Boolean) -> Unit) { listeners.add(l); l(locked) }
    fun removeObserver(l: (Boolean) -> Unit) { listeners.remove(l) }
    /**
     * The volatile write comes before the listeners run, on the caller's thread.
     */
    private fun set(v: Boolean) { locked = v; listeners.forEach { it(v) } }

    val isSet: Boolean get() = store.hasRecord()
    val enabled: Boolean get() = isSet
    fun throttle(): Throttle = Throttle.decode(store.readThrottle())

    fun lockNow() { if (isSet) set(true) }
    fun onBackground() { if (isSet && store.lockOnBackground) set(true) }

    /**
     * Verify [pin]. The delay is honored before hashing and re-derived after
     * failures; it is persisted, so a process kill between attempts does not
     * reset it. [clock] is injectable for tests.
     */
    fun unlock(pin: String): UnlockResult {
        val throttle = throttle()
        val now = clock()
        // Checked before the record is read or hashed, so a throttled attempt costs no hashing and
        // adds no failure.
        throttle.waitMs(now).takeIf { it > 0 }?.let { return UnlockResult.Throttled(it) }
        // With no record there is no PIN to compare, so this unlocks.
        if (!store.hasRecord()) { set(false); return UnlockResult.Ok }
        val record = store.readRecord()?.let { PinRecord.decode(it) }
        return if (record != null && PinHasher.verify(pin, record)) {
            // The throttle is persisted before the lock is cleared.
            store.writeThrottle(throttle.onSuccess().encode()); set(false); UnlockResult.Ok
        } else {
            // A failure, including an unreadable record, persists the new throttle and leaves the
            // lock state as it was.
            val newThrottle = throttle.onFailure(now)
            store.writeThrottle(newThrottle.encode())
            UnlockResult.Wrong(newThrottle.waitMs(now), newThrottle.failures)
        }
    }

    /** Unlock without hashing; does nothing unless a readable record exists. */
    fun unlockTrusted() {
        // An unreadable record counts as none, so nothing is unlocked.
        if (!store.hasRecord() || store.readRecord() == null) return  // fail closed
        store.writeThrottle(Throttle().encode()); set(false)
    }

    /** First-time PIN setup: nothing may already be set (changePin/disable are the way). */
    fun setup(pin: String, confirm: String, iterations: Int = PinHasher.ITERATIONS): String? {
        if (isSet) return "A PIN is already set."
        PinPolicy.validate(pin)?.let { return it }
        if (pin != confirm) return "PINs don't match."
        store.writeRecord(PinHasher.create(pin, iterations).encode())
        store.writeThrottle(Throttle().encode()); set(false); return null
    }

    fun changePin(current: String, new: String, confirm: String,
                  iterations: Int = PinHasher.ITERATIONS): String? {
        // Goes through unlock, so a wrong current PIN counts toward the throttle and a right one
        // also unlocks the app.
        return when (val r = unlock(current)) {
            is UnlockResult.Throttled -> "Too many attempts. Wait ${r.waitMs / 1000} s."
            is UnlockResult.Wrong -> "Current PIN is wrong."
            UnlockResult.Ok -> {
                PinPolicy.validate(new)?.let { return it }
                if (new != confirm) return "New PINs don't match."
                // The successful unlock has already reset the throttle, so only the record is
                // replaced.
                store.writeRecord(PinHasher.create(new, iterations).encode()); null
            }
        }
    }

    /**
     * Confirmed reset: requires the CURRENT PIN, then erases the record.
     * After this, [isSet] is false and setup starts from zero.
     */
    fun disable(current: String): String? {
        return when (val r = unlock(current)) {
            is UnlockResult.Throttled -> "Too many attempts. Wait ${r.waitMs / 1000} s."
            is UnlockResult.Wrong -> "Current PIN is wrong."
            // With the record erased, isSet is false, so lockNow and onBackground do nothing.
            UnlockResult.Ok -> { store.writeRecord(null); set(false); null }
        }
    }

    /** Lock the app as soon as it leaves the foreground (see [onBackground]). */
    var lockOnBackground: Boolean
        get() = store.lockOnBackground
        set(v) { store.lockOnBackground = v }
}
