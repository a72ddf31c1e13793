/*
 * Performs one HTTPS GET through HttpsURLConnection and returns status, body and lowercased first
 * header values as an HttpResult. The body is read in 16 KiB chunks against the MAX_BYTES cap, and
 * the finally block disconnects even when reading throws.
 */
package com.dalrono.signal.online

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLException

/**
 * [Transport] over plain `HttpsURLConnection`. HTTPS only, bounded reads,
 * a capped connect timeout and immediate disconnects. Redirects are never
 * auto-followed, so a redirect cannot silently reach another host.
 */
class HttpsTransport : Transport {

    @Throws(IOException::class)
    override fun get(url: String, headers: Map<String, String>, timeoutMs: Int): HttpResult {
        // A non-HTTPS URL casts to null here, so http: fails before any connection opens.
        val conn = URL(url).openConnection() as? HttpsURLConnection
            ?: throw SSLException("HTTPS only")
        try {
            // The connect wait is capped at 10 s, so a timeoutMs of 30000 gives 10000 for connect
            // and 30000 for read.
            conn.connectTimeout = minOf(timeoutMs, 10_000)
            conn.readTimeout = timeoutMs
            conn.instanceFollowRedirects = false
            conn.useCaches = false
            conn.setRequestProperty(
                "User-Agent",
                "EzRadar-Android (personal app; Caltrans/CHP public data)"
            )
            // Caller headers are set after the default, so they can replace User-Agent.
            for ((k, v) in headers) conn.setRequestProperty(k, v)
            val code = conn.responseCode
            // Non-2xx bodies come from errorStream, which may be null and then leaves the body
            // empty.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val buf = ByteArrayOutputStream()
            stream?.use { input ->
                val chunk = ByteArray(16 * 1024)
                var total = 0
                while (true) {
                    val n = input.read(chunk)
                    if (n < 0) break
                    total += n
                    if (total > MAX_BYTES) throw IOException("Response too large")
                    buf.write(chunk, 0, n)
                }
            }
            // The null key (the status line) is dropped, and only the first value of a repeated
            // header is kept.
            val hdrs = conn.headerFields
                .filterKeys { it != null }
                .mapKeys { (k, _) -> k.lowercase() }
                .mapValues { (_, v) -> v.firstOrNull().orEmpty() }
            return HttpResult(code, buf.toByteArray(), hdrs)
        } finally {
            conn.disconnect()
        }
    }

    companion object {
        // Ceiling that stops a hostile/buggy server exhausting memory.
        const val MAX_BYTES = 12 * 1024 * 1024
    }
}
