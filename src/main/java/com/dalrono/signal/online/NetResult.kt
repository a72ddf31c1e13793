package com.dalrono.signal.online

/**
 * Outcome of a network fetch. [Ok.body] keeps the data-class default: [equals] compares the array
 * by reference, while [hashCode] and [toString] use its content.
 */
sealed interface NetResult {
    data class Ok(val body: ByteArray, val lastModifiedMs: Long?, val fetchedAtMs: Long) : NetResult
    data class NotModified(val fetchedAtMs: Long) : NetResult
    data class Fail(val error: NetError, val code: Int = 0) : NetResult {
        /**
         * Only HTTP failures add the status code to the message; for other kinds the default code
         * 0 never shows.
         */
        val message: String get() = if (error == NetError.HTTP) "${error.text} (HTTP $code)" else error.text
    }
}
