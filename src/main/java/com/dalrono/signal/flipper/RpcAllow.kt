package com.dalrono.signal.flipper

/** Read-only RPC Main-oneof field-number allowlist. */
internal object RpcAllow {
    /** Request field numbers EzRadar may send. Everything else is rejected. */
    val REQUESTS: Set<Int> = setOf(
        F.PING_REQ,
        F.DEVICE_INFO_REQ,
        F.PROTOBUF_VERSION_REQ,
        F.POWER_INFO_REQ,
        F.STORAGE_LIST_REQ,
        F.STORAGE_READ_REQ,
        F.STORAGE_STAT_REQ,
        F.STORAGE_TIMESTAMP_REQ,
        F.STOP_SESSION,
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
