package com.dalrono.signal.flipper

/**
 * Decoded `.sub` content.
 */
data class SubMeta(
    val filetype: String,
    val version: String,
    val frequencyHz: Long?,
    val preset: String,
    val protocol: String,
    val bits: Int?,
    val isRaw: Boolean,
    val rawLines: Int,
    val customPresetModule: String,
) {
    /** Whether the frequency lies in one of the CC1101 operating windows; null when
     *  the frequency is unknown. */
    val inOfficialBands: Boolean?
        get() = frequencyHz?.let { f -> CC1101_BANDS.any { f in it } }

    companion object {
        /**
         * Inclusive ranges in Hz: 433_920_000 falls in the second window, while 350_000_000
         * matches none, giving false.
         */
        val CC1101_BANDS = listOf(300_000_000L..348_000_000L, 387_000_000L..464_000_000L, 779_000_000L..928_000_000L)
    }
}
