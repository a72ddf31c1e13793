/*
 * Stand-in for a Flipper Zero on USB (a device: not rebuilt, only enough to let the app's code run).
 * FakeFlipper is a UsbDevice with the Flipper's CDC interfaces and, behind it, a CLI that starts an RPC
 * session and answers the read-only requests the app frames (ping, protobuf version, device and power
 * info, storage list/stat/read/timestamp, stop session) from a folder on this machine that stands for
 * the SD card's /ext. Tests add [FakeFlipper.device] to Robolectric's ShadowUsbManager; Robolectric's own
 * UsbDeviceConnection shadow can't carry bulk IN transfers, so [ShadowFlipperConnection] carries them.
 */
package com.dalrono.signal.stubs

import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import com.dalrono.signal.flipper.FrameDecoder
import com.dalrono.signal.flipper.PbReader
import com.dalrono.signal.flipper.PbWriter
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers

class FakeFlipper(
    private val ext: File,
    private val info: List<Pair<String, String>>,
    private val power: List<Pair<String, String>>,
    maker: String = "Flipper Devices Inc.",
    name: String = "/dev/bus/usb/001/002",
) {
    val device: UsbDevice = UsbDevice.Builder(
        name, 0x0483, 0x5740, 2, 0, 0, maker, "Flipper Zero", "1.0",
        arrayOf(UsbConfiguration(1, null, 0x80, 50).apply {
            setInterfaces(arrayOf(
                UsbInterface(0, 0, null, 2, 2, 1).apply { setEndpoints(arrayOf(UsbEndpoint(0x82, 3, 8, 16))) },
                UsbInterface(1, 0, null, 0x0A, 0, 0).apply {
                    setEndpoints(arrayOf(UsbEndpoint(0x01, 2, 64, 0), UsbEndpoint(0x81, 2, 64, 0)))
                },
            ))
        }),
        "FLIP0001", false, false, false, false, false,
    ).build(object : IUsbSerialReader.Stub() { override fun getSerial(pkg: String?) = "FLIP0001" })

    /** DTR as the host last set it; opens counts the times it was raised. */
    @Volatile var dtr = false
    @Volatile var opens = 0

    private val toHost = LinkedBlockingQueue<ByteArray>()
    private var rest = ByteArray(0)
    private var rpc = false
    private var dec = FrameDecoder()
    private val line = StringBuilder()

    init { attached[name] = this }

    @Synchronized fun lines(value: Int) {
        dtr = value and 1 != 0
        // A raised DTR opens the CLI, which greets with its prompt.
        if (dtr) { opens++; rpc = false; line.clear(); send(PROMPT) }
    }

    fun read(buf: ByteArray, off: Int, len: Int, timeoutMs: Int): Int {
        if (rest.isEmpty()) rest = toHost.poll(timeoutMs.toLong(), TimeUnit.MILLISECONDS) ?: return -1
        val n = minOf(len, rest.size)
        rest.copyInto(buf, off, 0, n)
        rest = rest.copyOfRange(n, rest.size)
        return n
    }

    @Synchronized fun write(b: ByteArray) {
        if (rpc) { dec.feed(b).forEach(::answer); return }
        for (c in b) {
            if (c != '\r'.code.toByte()) { line.append(c.toInt().toChar()); continue }
            if (line.toString() == "start_rpc_session") {
                send("start_rpc_session\r\n".toByteArray()); rpc = true; dec = FrameDecoder()
            } else send(PROMPT)
            line.clear()
        }
    }

    private fun send(b: ByteArray) { toHost.add(b) }

    private fun reply(id: Long, content: Int, body: ByteArray, more: Boolean = false, status: Int = 0) {
        val main = PbWriter().uint(1, id).uint(2, status.toLong()).uint(3, if (more) 1 else 0).message(content, body).toByteArray()
        send(PbWriter.varintBytes(main.size.toLong()) + main)
    }

    private fun parts(id: Long, content: Int, bodies: List<ByteArray>) =
        bodies.ifEmpty { listOf(ByteArray(0)) }.forEachIndexed { i, b -> reply(id, content, b, i < bodies.size - 1) }

    private fun entry(f: File, data: ByteArray = ByteArray(0)) = PbWriter()
        .uint(1, if (f.isDirectory) 1 else 0).string(2, f.name)
        .uint(3, if (f.isDirectory) 0 else f.length()).bytes(4, data).toByteArray()

    private fun answer(frame: ByteArray) {
        val fs = PbReader.fields(frame)
        val id = fs.first { it.field == 1 }.num
        val req = fs.last { it.wire == 2 && it.field >= 4 }
        val arg = PbReader.fields(req.bytes!!).firstOrNull { it.field == 1 }?.bytes ?: ByteArray(0)
        val f = File(ext, String(arg).removePrefix("/ext"))
        val missing = !String(arg).startsWith("/ext/") || !f.exists()
        fun kv(l: List<Pair<String, String>>) = l.map { (k, v) -> PbWriter().string(1, k).string(2, v).toByteArray() }
        when (req.field) {
            5 -> reply(id, 6, PbWriter().bytes(1, arg).toByteArray())
            39 -> reply(id, 40, PbWriter().uint(1, 0).uint(2, 24).toByteArray())
            32 -> parts(id, 33, kv(info))
            44 -> parts(id, 45, kv(power))
            19 -> { reply(id, 4, ByteArray(0)); rpc = false }
            7, 24, 9, 59 -> when {
                missing -> reply(id, 4, ByteArray(0), status = 7)
                req.field == 7 -> parts(id, 8, f.listFiles().orEmpty().sorted().chunked(8).map { c ->
                    PbWriter().apply { c.forEach { message(1, entry(it)) } }.toByteArray()
                })
                req.field == 24 -> reply(id, 25, PbWriter().message(1, entry(f)).toByteArray())
                req.field == 9 -> parts(id, 10, f.readBytes().toList().chunked(512).map {
                    PbWriter().message(1, PbWriter().bytes(4, it.toByteArray()).toByteArray()).toByteArray()
                })
                else -> reply(id, 60, PbWriter().uint(1, f.lastModified() / 1000).toByteArray())
            }
            else -> reply(id, 4, ByteArray(0), status = 3)
        }
    }

    companion object {
        val PROMPT = "\r\n\r\n>: ".toByteArray()
        val attached = HashMap<String, FakeFlipper>()
    }
}

/** Carries a UsbDeviceConnection's control and bulk transfers to the [FakeFlipper] of its device. */
@Implements(UsbDeviceConnection::class)
class ShadowFlipperConnection {
    @RealObject private lateinit var real: UsbDeviceConnection
    private val fake get() = FakeFlipper.attached.getValue(ReflectionHelpers.getField<UsbDevice>(real, "mDevice").deviceName)

    /**
     * Claiming or releasing any interface always succeeds in this stub, unlike Android's
     * UsbDeviceConnection, which returns false when the claim fails.
     */
    @Implementation protected fun claimInterface(intf: UsbInterface, force: Boolean) = true

    @Implementation protected fun releaseInterface(intf: UsbInterface) = true

    /**
     * Every control request reports its full length and leaves buf untouched, and only request
     * 0x22 reaches the fake. Android's UsbDeviceConnection returns the bytes actually transferred,
     * or a negative value on failure.
     */
    @Implementation
    protected fun controlTransfer(type: Int, req: Int, value: Int, index: Int, buf: ByteArray?, len: Int, timeout: Int): Int {
        if (req == 0x22) fake.lines(value)
        return len
    }

    /**
     * An OUT transfer always reports len bytes written, unlike Android's UsbDeviceConnection,
     * which can return a negative value on failure.
     */
    @Implementation
    protected fun bulkTransfer(ep: UsbEndpoint, buf: ByteArray, off: Int, len: Int, timeout: Int): Int {
        if (ep.direction == UsbConstants.USB_DIR_IN) return fake.read(buf, off, len, timeout)
        fake.write(buf.copyOfRange(off, off + len))
        return len
    }

    @Implementation
    protected fun bulkTransfer(ep: UsbEndpoint, buf: ByteArray, len: Int, timeout: Int) = bulkTransfer(ep, buf, 0, len, timeout)
}
