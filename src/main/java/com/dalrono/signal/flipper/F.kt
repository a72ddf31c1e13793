/*
 * Holds the protobuf field numbers used for RPC messages: top-level fields such as command id,
 * status and each request/response pair, plus the sub-field numbers inside storage payloads. The
 * two groups reuse small numbers (COMMAND_ID and FILE_TYPE are both 1), so each constant has
 * meaning only within its own message.
 */
package com.dalrono.signal.flipper

/** Subset of PB_Main oneof field numbers used here. */
object F {
    const val COMMAND_ID = 1
    const val COMMAND_STATUS = 2
    const val HAS_NEXT = 3
    const val EMPTY = 4
    const val PING_REQ = 5
    const val PING_RESP = 6
    const val STOP_SESSION = 19
    const val PROTOBUF_VERSION_REQ = 39
    const val PROTOBUF_VERSION_RESP = 40
    const val DEVICE_INFO_REQ = 32
    const val DEVICE_INFO_RESP = 33
    const val POWER_INFO_REQ = 44
    const val POWER_INFO_RESP = 45
    // storage
    const val STORAGE_LIST_REQ = 7
    const val STORAGE_LIST_RESP = 8
    const val STORAGE_READ_REQ = 9
    const val STORAGE_READ_RESP = 10
    const val STORAGE_STAT_REQ = 24
    const val STORAGE_STAT_RESP = 25
    const val STORAGE_TIMESTAMP_REQ = 59
    const val STORAGE_TIMESTAMP_RESP = 60
    // PB_Storage payload sub-field numbers
    const val FILE_TYPE = 1
    const val FILE_NAME = 2
    const val FILE_SIZE = 3
    const val FILE_DATA = 4
}
