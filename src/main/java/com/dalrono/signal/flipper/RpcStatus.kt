/*
 * Turns RPC status codes into readable names for error messages: 0 is OK, each listed code gets a
 * fixed name, and any other code, such as 6 or 12, falls back to "status N".
 */
package com.dalrono.signal.flipper

/** Readable names for RPC status codes. */
object RpcStatus {
    const val OK = 0

    fun name(c: Int): String = when (c) {
        RpcStatus.OK -> "OK"
        1 -> "ERROR"
        2 -> "ERROR_DECODE"
        3 -> "ERROR_NOT_IMPLEMENTED"
        4 -> "ERROR_BUSY"
        5 -> "STORAGE_NOT_READY"
        7 -> "STORAGE_NOT_EXIST"
        8 -> "STORAGE_INVALID_PARAMETER"
        9 -> "STORAGE_DENIED"
        10 -> "STORAGE_INVALID_NAME"
        11 -> "STORAGE_INTERNAL"
        13 -> "STORAGE_ALREADY_OPEN"
        14 -> "CONTINUOUS_COMMAND_INTERRUPTED"
        15 -> "INVALID_PARAMETERS"
        else -> "status $c"
    }
}
