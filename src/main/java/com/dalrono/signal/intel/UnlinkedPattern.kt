/*
 * Summarizes beacons of one kind heard at several spots under several addresses, and explains in
 * plain text why no alert is raised.
 */
package com.dalrono.signal.intel

data class UnlinkedPattern(
    val kind: String,
    val addresses: Int,
    val spots: Int,
    val firstTs: Long,
    val lastTs: Long
) {
    /**
     * Minutes are whole and truncated: (lastTs - firstTs) / 60000, so a 150000 gap shows as 2 min.
     */
    val text: String
        get() = "$kind beacons were heard at $spots places over ${(lastTs - firstTs) / 60000} min, " +
            "but under $addresses different addresses. EzRadar can't tell whether that's " +
            "one tracker that changed its address or several different ones " +
            "(for example other people's tags in traffic), so it doesn't alert on this."
}
