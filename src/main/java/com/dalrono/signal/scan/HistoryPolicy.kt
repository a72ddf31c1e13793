package com.dalrono.signal.scan

/**
 * Derived gaps: Wi-Fi 2.5 min (150 000 ms), other radios RECENT_MS / 15 = 60 s. overflow never
 * goes negative: 150 010 rows gives 10.
 */
object HistoryPolicy {
    const val MAX_ROWS = 150_000
    const val RETENTION_MS = 12L * 60 * 60 * 1000
    const val PRUNE_EVERY_MS = 10L * 60 * 1000
    /** окно «недавней» истории (in-memory) */
    const val RECENT_MS = 15L * 60 * 1000
    const val BLE_MIN_INTERVAL_MS = 10_000L

    /** сколько строк сверх лимита нужно обрезать */
    fun overflow(count: Int, max: Int = MAX_ROWS): Int = (count - max).coerceAtLeast(0)

    /** минимальный разрыв (мс) между сохранёнными замерами этой точки */
    fun gapMs(isWifi: Boolean): Long = if (isWifi) 2 * 60_000L + 30_000L else RECENT_MS / 15
}
