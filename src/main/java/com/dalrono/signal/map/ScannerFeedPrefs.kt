/*
 * Keeps one boolean flag in private shared preferences; it reads false until acceptNotice stores
 * true.
 */
package com.dalrono.signal.map

/** One-time acceptance of the scanner feeds notice. */
object ScannerFeedPrefs {
    private const val FILE = "scanner_feeds"
    private const val KEY = "notice_ok"

    private fun prefs(ctx: android.content.Context) =
        ctx.applicationContext.getSharedPreferences(FILE, android.content.Context.MODE_PRIVATE)

    fun noticeAccepted(ctx: android.content.Context): Boolean =
        prefs(ctx).getBoolean(KEY, false)

    fun acceptNotice(ctx: android.content.Context) {
        // apply() writes to disk in the background, but the in-memory value changes at once, so an
        // immediate noticeAccepted call already returns true.
        prefs(ctx).edit().putBoolean(KEY, true).apply()
    }
}
