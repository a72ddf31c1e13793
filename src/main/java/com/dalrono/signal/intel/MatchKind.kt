/*
 * Enumerates the kinds of radio identifier a match can rest on; each constant carries a fixed
 * human-readable string in its label property.
 */
package com.dalrono.signal.intel

enum class MatchKind(val label: String) {
    BLE_COMPANY("BLE company ID"),
    BLE_UUID("BLE service UUID"),
    REMOTE_ID("ASTM F3411 Remote ID broadcast"),
    PROTOCOL("Advertisement frame format"),
    OUI("IEEE MAC prefix owner"),
    SSID("Wi-Fi network name format"),
    BLE_NAME("BLE device name"),
    BLE_UUID128("BLE 128-bit service UUID"),
    BLE_UUID_REPORTED("BLE service value (reported, not SIG-assigned)"),
}
