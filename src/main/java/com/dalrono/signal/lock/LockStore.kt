package com.dalrono.signal.lock

/** Persistence for the lock record and throttle. */
interface LockStore {
    /**
     * May be true while readRecord returns null.
     */
    fun hasRecord(): Boolean
    fun readRecord(): String?
    fun writeRecord(v: String?)
    fun readThrottle(): String?
    fun writeThrottle(v: String)
    var lockOnBackground: Boolean
}
