package com.dalrono.signal.scan

/** A single BLE observation handed to the classification engine. */
data class BleObs(
    val address: String,
    val name: String,
    val rssi: Int,
    /** Bluetooth SIG Company Identifier seen in manufacturer data. */
    val manufacturerId: Int,
    /** Advertised service UUIDs (for tracker detection), or "". */
    val serviceUuids: String,
    /** Tracker kind when a tracker beacon was seen, or "". */
    val tracker: String,
    /** BLE advertised MAC, or "" when not known. */
    val rid: String = ""
)
