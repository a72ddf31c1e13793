package com.dalrono.signal.flipper

/** How FlipperController reaches a device: the USB permission check and opening its serial line. */
interface FlipperTransport {
    fun hasPermission(key: String): Boolean
    fun open(d: UsbDesc, plan: CdcPlan): SerialPort
}
