package com.dalrono.signal.intel

/** An anomaly flag raised on a device, with the reason. */
data class DeviceFlag(val key: String, val flag: Flag, val why: String)
