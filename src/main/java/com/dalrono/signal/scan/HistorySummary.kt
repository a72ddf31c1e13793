/*
 * Holds a count, the latest sample or null, nullable min and max, and a trend with its size.
 */
package com.dalrono.signal.scan

import com.dalrono.signal.data.RssiSample

data class HistorySummary(
    val count: Int,
    val latest: RssiSample?,
    val min: Int?,
    val max: Int?,
    val trend: Trend,
    val trendDb: Float,
)
