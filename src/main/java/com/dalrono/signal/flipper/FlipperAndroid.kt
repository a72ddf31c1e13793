/*
 * Converts an Android USB device into a plain UsbDesc snapshot. It copies the device identifiers,
 * then for each interface its class, subclass and protocol, and for each endpoint its address, IN
 * direction, bulk flag and max packet size.
 */
package com.dalrono.signal.flipper

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice

fun UsbDevice.toDesc(): UsbDesc = UsbDesc(
    deviceName,
    vendorId,
    productId,
    runCatching { manufacturerName }.getOrNull(),
    runCatching { productName }.getOrNull(),
    (0 until interfaceCount).map { i ->
        val intf = getInterface(i)
        IfaceDesc(
            intf.id, intf.interfaceClass, intf.interfaceSubclass, intf.interfaceProtocol,
            (0 until intf.endpointCount).map { j ->
                val ep = intf.getEndpoint(j)
                EpDesc(
                    ep.address,
                    ep.direction == UsbConstants.USB_DIR_IN,
                    ep.type == UsbConstants.USB_ENDPOINT_XFER_BULK,
                    ep.maxPacketSize
                )
            }
        )
    }
)
