package com.dalrono.signal.flipper

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat
import java.io.File
import java.util.concurrent.Executors
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The app's Flipper link: one [FlipperController] over [AndroidFlipperTransport], with its I/O on one
 * background thread and its imports in filesDir/flipper/imports.json. Follows USB attach and detach, and
 * hands Android's answer to the USB permission request back to the controller.
 */
object FlipperHub {
    const val ACTION_USB_PERMISSION = "com.dalrono.signal.USB_PERMISSION"

    private val _state = MutableStateFlow(FlipperUi())
    val state: StateFlow<FlipperUi> = _state.asStateFlow()
    private val _imports = MutableStateFlow<List<ImportedFile>>(emptyList())
    val imports: StateFlow<List<ImportedFile>> = _imports.asStateFlow()

    private lateinit var transport: AndroidFlipperTransport
    private lateinit var store: ImportStore
    private lateinit var ctl: FlipperController
    // The choice of the connect that asked for permission, applied when the answer arrives.
    @Volatile private var allowUnverified = false

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) {
            if (i.action != ACTION_USB_PERMISSION) { refresh(); return }
            val d = IntentCompat.getParcelableExtra(i, UsbManager.EXTRA_DEVICE, UsbDevice::class.java) ?: return
            ctl.onPermission(d.deviceName, i.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false), allowUnverified)
        }
    }

    fun init(ctx: Context) {
        val app = ctx.applicationContext
        transport = AndroidFlipperTransport(app)
        store = ImportStore(File(app.filesDir, "flipper"))
        val io = Executors.newSingleThreadExecutor { Thread(it, "flipper-io").apply { isDaemon = true } }
        ctl = FlipperController(transport, io, store, { _state.value = it })
        _imports.value = store.list()
        val filter = IntentFilter(ACTION_USB_PERMISSION).apply {
            addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        }
        ContextCompat.registerReceiver(app, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        refresh()
    }

    /** Opening the screen re-reads the USB device list. */
    fun setScreenOpen(open: Boolean) { if (open) refresh() }

    fun refresh() = ctl.devices(transport.all().map { it.toDesc() })

    fun select(key: String?) { if (key != null) ctl.select(key) }

    /** Connects the selected device, first asking Android for USB permission when it is missing. */
    fun connect(ctx: Context, allowUnverified: Boolean) {
        this.allowUnverified = allowUnverified
        val d = ctl.connect(allowUnverified) ?: return
        val dev = transport.device(d.key) ?: return
        val pi = PendingIntent.getBroadcast(
            ctx, 0, Intent(ACTION_USB_PERMISSION).setPackage(ctx.packageName), PendingIntent.FLAG_MUTABLE,
        )
        ctx.getSystemService(UsbManager::class.java)?.requestPermission(dev, pi)
    }

    fun disconnect(reason: String) = ctl.disconnect(reason)

    fun disconnectActive(reason: String) = ctl.disconnectActive(reason)

    /** Lists [path], or the first root when null. */
    fun browse(path: String?) = ctl.browse(path ?: FlipperPaths.ROOTS[0])

    fun preview(path: String) = ctl.preview(path)

    fun closePreview() = ctl.closePreview()

    fun importPreview(): ImportedFile? =
        ctl.importPreview()?.also { _imports.value = store.list() }

    fun deleteImport(id: String) {
        store.delete(id)
        _imports.value = store.list()
    }

    fun diagnostics(): String =
        ctl.diagnostics(transport.all().count { FlipperUsb.verdict(it.toDesc()) == Verdict.OTHER })
}
