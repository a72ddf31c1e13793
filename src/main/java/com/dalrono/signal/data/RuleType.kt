package com.dalrono.signal.data

/** What a [RuleEntity] matches against. */
enum class RuleType(val label: String) {
    /**
     * Stored by name in RuleEntity.type; unknown names read back as MAC.
     */
    MAC("MAC address"),
    OUI("OUI prefix"),
    SSID_EXACT("SSID (exact)"),
    SSID_CONTAINS("SSID contains"),
    BLE_NAME("BLE name contains"),
}
