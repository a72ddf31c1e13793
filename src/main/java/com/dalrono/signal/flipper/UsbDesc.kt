package com.dalrono.signal.flipper

/**
 * A USB device with its interfaces.
 */
data class UsbDesc(
    val key: String,
    val vid: Int,
    val pid: Int,
    val manufacturer: String?,
    val product: String?,
    val ifaces: List<IfaceDesc>,
) { val ids get() = "%04x:%04x".format(vid, pid) }
