package com.dalrono.signal.online

/**
 * One rendered live-image frame.
 *
 * [imageTimeMs] is the server's time for [image]; a 304 keeps the previous
 * image and time.
 */
data class LiveFrame(
    val image: ByteArray? = null,
    val imageTimeMs: Long? = null,
    val fetchedAtMs: Long? = null,
    val loading: Boolean = false,
    val error: NetResult.Fail? = null,
    val offline: Boolean = false,
)
