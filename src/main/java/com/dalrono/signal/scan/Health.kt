package com.dalrono.signal.scan

// Health telemetry of the scanning service, kept so its behaviour can be
// diagnosed from the app alone.

data class Health(
    val serviceRunning: Boolean = false,
    val serviceStartedAt: Long = 0L,
    // App is in the foreground (visible).
    val appForeground: Boolean = false,
    // Times (epoch ms) of recent Wi-Fi scan requests.
    val wifiRequests: List<Long> = emptyList(),
    val lastWifiRequestAt: Long = 0L,
    val lastWifiRequestOk: Boolean? = null,
    val nextWifiScanAt: Long = 0L,
    val wifiThrottledCount: Int = 0,
    val lastWifiResultsAt: Long = 0L,
    val lastWifiResultCount: Int = 0,
    val lastWifiFreshCount: Int = 0,
    val lastWifiUpdated: Boolean? = null,
    val wifiBroadcasts: Int = 0,
    // Whether BLE scanning is enabled in settings.
    val bleEnabledSetting: Boolean = true,
    // State of the BLE scanner, "off" until known.
    val bleState: String = "off",
    val bleError: Int = 0, // last BLE scan error code
    val lastBleAt: Long = 0L,
    val bleCallbacks: Long = 0L,
    val alertsFired: Int = 0,
    val lastAlert: String = "",
    val lastFlushAt: Long = 0L
)
