package com.dalrono.signal.online

/**
 * A user's developer key and how it is sent ([auth]): as the ODOT header, or as a `key` query
 * value. [fingerprint] stands for the key where it must be remembered (a rejected key) without
 * keeping the key itself.
 */
class ApiKey(private val value: String, val auth: KeyAuth) {
    val length: Int get() = value.length
    val fingerprint: Int get() = value.hashCode()

    /** The request header for a header key; empty for a query key. */
    fun header(): Map<String, String> =
        if (auth == KeyAuth.ODOT_HEADER) mapOf(KeyHeader.ODOT to value) else emptyMap()

    fun queryValue(): String = value
}
