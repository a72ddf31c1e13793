package com.dalrono.signal.online

/** A completed HTTP exchange (any status). Header names are lowercased. */
data class HttpResult(
    val code: Int,
    val body: ByteArray,
    val headers: Map<String, String>
)
