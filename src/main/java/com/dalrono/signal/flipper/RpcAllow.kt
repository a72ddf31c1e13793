package com.dalrono.signal.flipper

/** Read-only RPC Main-oneof field-number allowlist. */
internal object RpcAllow {
    /** Request field numbers EzRadar may send. Everything else is rejected. */
    val REQUESTS: Set<Int> = setOf(
        5,
        32,
        39,
        44,
        7,
        9,
        24,
        59,
        19,
    )

    /** Throws if [field] is not an allowed request. */
    fun check(field: Int) {
        // Set order does not matter; membership alone decides, and a rejection throws
        // IllegalArgumentException.
        require(field in REQUESTS) {
            "RPC field $field is not allowed in EzRadar (read-only allowlist)"
        }
    }
}
