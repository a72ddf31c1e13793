package com.dalrono.signal.scan

import com.dalrono.signal.ui.WifiBand

/** Wi-Fi helpers: channel and band from frequency, security from capabilities, signal bars. */
object WifiUtil {
    /** IEEE channel number for a centre frequency in MHz; 0 when none. */
    fun channel(freqMhz: Int): Int = when (freqMhz) {
        2484 -> 14
        in 2412..2472 -> (freqMhz - 2407) / 5
        5935 -> 2
        in 5955..7115 -> (freqMhz - 5950) / 5
        in 5000..5900 -> (freqMhz - 5000) / 5
        else -> 0
    }

    fun band(freqMhz: Int): String = WifiBand.of(freqMhz).label

    /** Strongest scheme named in the capabilities string. */
    fun security(caps: String): String = when {
        caps.contains("SAE") -> "WPA3"
        caps.contains("EAP") -> "WPA2-Enterprise"
        caps.contains("RSN") || caps.contains("WPA2") -> "WPA2"
        caps.contains("WPA") -> "WPA"
        caps.contains("WEP") -> "WEP"
        else -> "Open"
    }

    /** 0..4 signal bars. */
    fun bars(rssi: Int): Int = when {
        rssi >= -55 -> 4
        rssi >= -67 -> 3
        rssi >= -78 -> 2
        rssi >= -89 -> 1
        else -> 0
    }
}
