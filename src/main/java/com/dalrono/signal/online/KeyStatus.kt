package com.dalrono.signal.online

/** What may be observed about the stored key without exposing the key itself. */
data class KeyStatus(
    val saved: Boolean = false,
    val length: Int = 0,
    val error: String? = null,
    val version: Int = 0,
)
