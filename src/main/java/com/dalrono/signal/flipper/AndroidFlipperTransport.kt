/*
 * Opens a USB CDC-ACM serial link through Android's UsbManager. open finds the device by its
 * deviceList key, opens a connection and claims the communication and data interfaces named by a
 * CdcPlan. It then picks the plan's endpoints, sets line coding and DTR/RTS, and hands all of it
 * to UsbCdcSerial. Any failure inside the try block closes the connection before the exception
 * leaves the method.
 */
package com.dalrono.signal.flipper

import android.content.Context
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager

/** Android USB implementation of [FlipperTransport], backed by the system UsbManager. */
class AndroidFlipperTransport(private val ctx: Context) : FlipperTransport {
    /**
     * The service is fetched again on each access. When it is null, device returns null, all
     * returns an empty list and hasPermission returns false.
     */
    private val um get() = ctx.getSystemService(UsbManager::class.java)

    /**
     * The key is the device-name key of UsbManager.deviceList.
     */
    fun device(key: String): UsbDevice? = um?.deviceList?.get(key)
    fun all(): List<UsbDevice> = um?.deviceList?.values?.toList().orEmpty()

    override fun hasPermission(key: String): Boolean {
        val d = device(key) ?: return false
        return um?.hasPermission(d) == true
    }

    override fun open(d: UsbDesc, plan: CdcPlan): SerialPort {
        val dev = device(d.key) ?: throw FlipperClosed(Phase.OPEN)
        val conn = um?.openDevice(dev)
            ?: throw FlipperException(Phase.OPEN, "Android couldn't open the device (permission revoked or unplugged)")
        try {
            val ifaces = (0 until dev.interfaceCount).map { dev.getInterface(it) }
            // first throws NoSuchElementException when no interface matches both the id and the
            // class (2 is CDC communication, 0x0A is CDC data). The catch below reports that as a
            // CLAIM failure.
            val comm = ifaces.first { it.id == plan.commIface && it.interfaceClass == 2 }
            val data = ifaces.first { it.id == plan.dataIface && it.interfaceClass == 0x0A }
            // claimInterface(force=true) detaches a kernel driver bound to the interface
            if (!conn.claimInterface(comm, true) || !conn.claimInterface(data, true)) {
                throw FlipperException(Phase.CLAIM, "serial interface is in use (close qFlipper / other USB serial apps)")
            }
            val eps = (0 until data.endpointCount).map { data.getEndpoint(it) }
            // Endpoints are matched by address only, so direction and type are not checked here.
            val inEp = eps.first { it.address == plan.inEp }
            val outEp = eps.first { it.address == plan.outEp }
            // Configure ACM line coding to 230400 8N1: SET_LINE_CODING (request 0x20) with
            // dwDTERate (u32 LE), bCharFormat=0 (1 stop), bParity=0 (none), bDataBits=8.
            val lineCoding = byteArrayOf(
                0x00, 0x84.toByte(), 0x03, 0x00,   // 230400 LE
                0x00, 0x00, 0x08                   // stop=1, parity=none, 8 data bits
            )
            // A negative result means the transfer failed. 0x21 is a host-to-device class request
            // to an interface; wIndex is the communication interface id and the timeout is 1000
            // ms.
            if (conn.controlTransfer(0x21, 0x20, 0, comm.id, lineCoding, 7, 1000) < 0)
                throw FlipperException(Phase.LINE, "SET_LINE_CODING (230400 8N1) was rejected")
            // SET_CONTROL_LINE_STATE: DTR on, RTS on
            if (conn.controlTransfer(0x21, 0x22, 0x03, comm.id, null, 0, 1000) < 0)
                throw FlipperException(Phase.DTR, "couldn't assert DTR")
            return UsbCdcSerial(conn, comm, data, inEp, outEp, comm.id)
        } catch (e: NoSuchElementException) {
            conn.close()
            throw FlipperException(Phase.CLAIM, "expected CDC interfaces/endpoints missing")
        } catch (e: Exception) {
            conn.close()
            throw e
        }
    }
}
