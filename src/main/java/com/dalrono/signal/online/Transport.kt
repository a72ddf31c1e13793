package com.dalrono.signal.online

import java.io.IOException

/**
 * Fetches [url] with the given headers and timeout. Kept behind an interface so a fake
 * transport can stand in for the real one.
 */
fun interface Transport {
    /**
     * Connection and read failures are thrown as IOException rather than returned in the result.
     */
    @Throws(IOException::class)
    fun get(url: String, headers: Map<String, String>, timeoutMs: Int): HttpResult
}
