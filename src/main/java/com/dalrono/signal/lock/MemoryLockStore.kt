/*
 * Keeps the PIN record and throttle text in memory behind LockStore; the corrupt flag makes a
 * record seem present but unreadable.
 */
package com.dalrono.signal.lock

class MemoryLockStore : LockStore {
    var rec: String? = null;
    var thr: String? = null;
    var corrupt = false;

    override fun hasRecord(): Boolean = rec != null || corrupt;
    /**
     * While corrupt is set, hasRecord stays true but this returns null.
     */
    override fun readRecord(): String? = if (corrupt) null else rec;
    override fun writeRecord(v: String?) { rec = v; };
    override fun readThrottle(): String? = thr;
    override fun writeThrottle(v: String) { thr = v; };
    override var lockOnBackground: Boolean = true;
}
