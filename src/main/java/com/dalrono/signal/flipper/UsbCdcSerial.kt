package com.dalrono.signal.flipper

import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface

class UsbCdcSerial(
    private val conn: UsbDeviceConnection,
    private val comm: UsbInterface,
    private val data: UsbInterface,
    private val inEp: UsbEndpoint,
    private val outEp: UsbEndpoint,
    private val commId: Int,
) : SerialPort {
    // close() may run on another thread. Once closed, write throws and read returns -1
    // so callers fail fast instead of using a released UsbDeviceConnection.
    @Volatile private var closed = false

    override fun write(b: ByteArray, timeoutMs: Int) {
        var off = 0
        while (off < b.size) {
            // Checked before each chunk, so a close during a long write stops at the next
            // boundary.
            if (closed) throw FlipperClosed(Phase.STORAGE)
            // Each transfer is capped at 16384 bytes and may send fewer; the offset advances by
            // what was actually sent.
            val n = conn.bulkTransfer(outEp, b, off, minOf(16384, b.size - off), timeoutMs)
            if (n <= 0) throw FlipperException(Phase.STORAGE, "USB write failed")
            off += n
        }
    }

    override fun read(buf: ByteArray, timeoutMs: Int): Int {
        if (closed) return -1
        val n = conn.bulkTransfer(inEp, buf, minOf(buf.size, 16384), timeoutMs)
        // If close() flipped the flag while we were blocked, treat as EOF.
        if (closed) return -1
        return if (n < 0) 0 else n   // negative = no data in time, reported as 0 bytes
    }

    override fun close() {
        if (closed) return
        closed = true
        // SET_CONTROL_LINE_STATE with all lines cleared (deassert DTR/RTS) before releasing.
        runCatching {
            conn.controlTransfer(0x21, 0x22, 0, commId, null, 0, 200)
        }
        // Each step is wrapped separately so one failure still lets the remaining releases and
        // close run.
        runCatching { conn.releaseInterface(data) }
        runCatching { conn.releaseInterface(comm) }
        runCatching { conn.close() }
    }
}
