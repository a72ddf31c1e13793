package com.dalrono.signal.map

/** Where the map's location fixes come from. */
interface LocationSource {
    /**
     * Fine and coarse are reported separately, so coarse-only access can be told apart.
     */
    fun hasFine(): Boolean
    fun hasCoarse(): Boolean
    fun locationEnabled(): Boolean
    /** The freshest cached fix, or null. Gate it with [LocPolicy.CACHED_MAX_AGE_MS]. */
    fun lastKnown(): Fix?
    /** Begins live updates. Returns the providers used and reports provider
     *  changes via [onProvider]. */
    fun start(onFix: (Fix) -> Unit, onProvider: () -> Unit): List<String>
    fun stop()
}
