package com.dalrono.signal.online

/** Per-source health. */
data class SourceStatus(
    val asOfMs: Long? = null,
    val error: String? = null,
    val count: Int = 0,
    val districts: List<Int> = emptyList(),
    val note: String? = null,
    val checkedAtMs: Long? = null,
) {
    /** True when the source's own timestamp is older than maxMs. */
    fun lagging(now: Long, maxMs: Long = 30 * 60_000): Boolean = asOfMs?.let { now - it > maxMs } == true
}
