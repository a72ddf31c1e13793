package com.dalrono.signal.intel

import kotlin.text.Regex
import kotlin.text.RegexOption

data class Signature(
    val id: String,
    val family: Family,
    val maker: String,
    val kind: MatchKind,
    /** SSID regex (case-insensitive), hex company id ("FD5A"), or hex 16-bit service uuid. */
    val value: String,
    val level: Level,
    val scope: Scope,                 // how attributable it is
    val what: String,                 // plain-language meaning
    val note: String,                 // attribution caveats
    val source: String,               // source pointer
) {
    /**
     * Compiled once per instance on first access, so an invalid pattern throws then rather than at
     * construction.
     */
    val regex: Regex? by lazy {
        if (kind == MatchKind.SSID || kind == MatchKind.BLE_NAME) Regex(value, RegexOption.IGNORE_CASE) else null
    }
    /**
     * Parsed as base-16 on first access, where a non-hex value throws NumberFormatException. Other
     * kinds read -1.
     */
    val hex: Int by lazy {
        if (kind == MatchKind.BLE_COMPANY || kind == MatchKind.BLE_UUID || kind == MatchKind.BLE_UUID_REPORTED) value.toInt(16) else -1
    }
    /**
     * Derived from family alone: FLOCK and VEHICLE_ROUTER only.
     */
    val possibleOnly: Boolean
        get() = family == Family.FLOCK || family == Family.VEHICLE_ROUTER
}
