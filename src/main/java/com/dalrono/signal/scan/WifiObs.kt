package com.dalrono.signal.scan

/** A single Wi-Fi scan result handed to the engine. */
data class WifiObs(
    val bssid: String,
    val ssid: String,
    val rssi: Int,
    /** Centre frequency in MHz. */
    val freq: Int,
    /** ScanResult capabilities, e.g. "[WPA2-PSK-CCMP][ESS]". */
    val caps: String,
    /** When the result was sampled, in boot-clock microseconds (ScanResult.timestamp). */
    val tsMicros: Long,
    /** Encoded Remote ID from a vendor IE, or "". */
    val rid: String = "",
)
