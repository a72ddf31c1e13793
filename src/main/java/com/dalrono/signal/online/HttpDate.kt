package com.dalrono.signal.online

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** RFC 7231 IMF-fixdate only; no RFC 850 / asctime. A fresh formatter per
 *  call since SimpleDateFormat is not thread-safe. */
object HttpDate {
    /**
     * Locale.US keeps day and month names in English whatever the device locale is.
     */
    private fun fmt() = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("GMT") }

    /**
     * Null input, or text not in this one format, yields null instead of throwing.
     */
    fun parse(s: String?): Long? = s?.let { runCatching { fmt().parse(it)?.time }.getOrNull() }

    fun format(ms: Long): String = fmt().format(Date(ms))
}
