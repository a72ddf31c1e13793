/*
 * Tests FlipperHub against a FakeFlipper whose SD card is a temporary folder, using the Rig helper
 * at the end of the file. Rig writes sample files, calls FlipperHub.init, sends USB broadcasts and
 * idles the main looper, then polls hub state until background work reaches the wanted point. The
 * tests cover the permission and maker checks before connect, unplugging, browsing and previewing
 * Sub-GHz and IR files, importing metadata to a JSON file, and diagnostics. FlipperScreenTest
 * renders the same state to check that the UI masks the unique id.
 */
package com.dalrono.signal.flipper

import android.app.Application
import android.content.Intent
import android.hardware.usb.UsbManager
import android.os.Looper
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.dalrono.signal.stubs.FakeFlipper
import com.dalrono.signal.stubs.ShadowFlipperConnection
import com.dalrono.signal.ui.FlipperActions
import com.dalrono.signal.ui.FlipperScreen
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// These run under a plain Application and call FlipperHub.init as SignalApp.onCreate does;
// FlipperAppTest runs the link from the app's start.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [ShadowFlipperConnection::class])
class FlipperHubTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Built lazily so the folder is created inside the test body, after the TemporaryFolder rule
     * is active. Building it also re-runs FlipperHub.init.
     */
    private val rig by lazy { Rig(tmp.newFolder("ext")) }

    @Test
    fun connectsAfterUsbPermissionAndDisconnects() {
        val f = rig.fake()
        // With permission not granted, the device is known but not usable: the hub reports
        // DETECTED and selects the device by its name.
        rig.plug(f, granted = false)
        assertEquals(FStatus.DETECTED, FlipperHub.state.value.status)
        assertEquals(f.device.deviceName, FlipperHub.state.value.selected)

        FlipperHub.connect(rig.app, false)
        // Without permission, connect stops at PERMISSION_NEEDED and does not open the device.
        assertEquals(FStatus.PERMISSION_NEEDED, FlipperHub.state.value.status)
        // Android's answer to the permission dialog.
        shadowOf(rig.um).addOrUpdateUsbDevice(f.device, true)
        // The shadow grants access before the permission broadcast is sent, so when the hub
        // handles the reply the device is usable.
        rig.broadcast(Intent(FlipperHub.ACTION_USB_PERMISSION).putExtra(UsbManager.EXTRA_DEVICE, f.device)
            .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true))
        // Connecting finishes off the main thread, so the test polls until the snapshot and the
        // first listing, /ext/subghz with its two entries, are both present.
        val s = rig.await("connected") { it.connected && it.dir != null }
        assertEquals(Rig.INFO, s.snapshot!!.deviceInfo)
        assertEquals(Rig.POWER, s.snapshot!!.power)
        assertEquals("/ext/subghz", s.dir)
        assertEquals(listOf("Garage", "a.sub"), s.entries.map { it.name })

        // disconnect sets the status and clears the snapshot before it returns. DTR is dropped
        // later on the device side, which is why the test polls for it.
        FlipperHub.disconnect("Disconnected by you")
        assertEquals(FStatus.DISCONNECTED, FlipperHub.state.value.status)
        assertNull(FlipperHub.state.value.snapshot)
        rig.until("DTR dropped") { !f.dtr }
    }

    @Test
    fun unverifiedMakerConnectsOnlyAfterConfirm() {
        // Any maker string other than Rig's default marks the device UNVERIFIED.
        val f = rig.fake(maker = "STMicroelectronics")
        rig.plug(f, granted = true)
        assertEquals(FStatus.UNVERIFIED, FlipperHub.state.value.status)
        // Without confirm, connect leaves the status at UNVERIFIED and never opens the device, so
        // opens stays 0. With confirm set to true it goes ahead.
        FlipperHub.connect(rig.app, false)
        assertEquals(FStatus.UNVERIFIED, FlipperHub.state.value.status)
        assertEquals(0, f.opens)
        FlipperHub.connect(rig.app, true)
        rig.await("connected") { it.connected }
    }

    @Test
    fun unpluggingEndsTheSession() {
        val f = rig.connected()
        // The device is removed from the shadow before the DETACHED broadcast. The hub then
        // reports NO_DEVICE and drops the snapshot at once, while DTR falls later.
        shadowOf(rig.um).removeUsbDevice(f.device)
        rig.broadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED))
        assertEquals(FStatus.NO_DEVICE, FlipperHub.state.value.status)
        assertNull(FlipperHub.state.value.snapshot)
        rig.until("DTR dropped") { !f.dtr }
        // Unplugged while Android still asks for USB access: no device, not a request left open.
        val g = rig.fake()
        rig.plug(g, granted = false)
        FlipperHub.connect(rig.app, false)
        shadowOf(rig.um).removeUsbDevice(g.device)
        rig.broadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED))
        assertEquals(FStatus.NO_DEVICE, FlipperHub.state.value.status)
    }

    @Test
    fun browsesUpAndPreviewsSubAndIr() {
        rig.connected()
        // rig.browse waits until the hub is not busy, so the entries listed are those of Garage.
        rig.browse("/ext/subghz/Garage")
        assertEquals(listOf("door.sub", "notes.txt"), FlipperHub.state.value.entries.map { it.name })
        // FlipperPaths.parent turns /ext/subghz/Garage into /ext/subghz, which browses up one
        // level.
        rig.browse(FlipperPaths.parent("/ext/subghz/Garage"))
        assertEquals("/ext/subghz", FlipperHub.state.value.dir)
        // A missing directory leaves a message in browseError; it does not end the session.
        rig.browse("/ext/subghz/Gone")
        assertTrue(FlipperHub.state.value.browseError!!.contains("doesn't exist"))

        // notes.txt is not a capture file, and the preview is null right after the call with no
        // wait.
        FlipperHub.preview("/ext/subghz/Garage/notes.txt")
        assertNull(FlipperHub.state.value.preview)
        // setLastModified wrote 1_700_000_000_000 ms and modifiedAt reads back 1_700_000_000, so
        // the value is in seconds. The frequency, protocol and bit count come from the file's
        // Frequency, Protocol and Bit lines.
        val sub = rig.preview("/ext/subghz/Garage/door.sub")
        assertEquals(1_700_000_000L, sub.modifiedAt)
        assertEquals(433_920_000L, sub.sub!!.frequencyHz)
        assertEquals("Princeton", sub.sub!!.protocol)
        assertEquals(24, sub.sub!!.bits)
        FlipperHub.closePreview()
        assertNull(FlipperHub.state.value.preview)
        // a.sub has a .sub name but an IR header and is reported as not Sub-GHz, so the file name
        // alone does not decide the type.
        assertTrue(rig.preview("/ext/subghz/a.sub").error!!.contains("not a Sub-GHz file"))

        // tv.ir holds one parsed and one raw button. The raw button's carrier comes from its
        // frequency line, 38000.
        val ir = rig.preview("/ext/infrared/tv.ir").ir!!
        assertEquals(listOf("Power", "Vol_up"), ir.buttons.map { it.name })
        assertEquals(38_000L, ir.buttons[1].carrierHz)
        // None of these preview errors dropped the connection.
        assertTrue(FlipperHub.state.value.connected)
    }

    @Test
    fun importsMetadataToImportsJsonAndDeletesIt() {
        rig.connected()
        rig.preview("/ext/subghz/Garage/door.sub")
        // importPreview returns the record built from the open preview, and the imports flow then
        // holds exactly that record.
        val rec = FlipperHub.importPreview()!!
        assertEquals(listOf(rec), FlipperHub.imports.value)
        val file = File(rig.app.filesDir, "flipper/imports.json")
        // imports.json stores an items array. The firmware field joins version, branch and origin
        // fork from Rig.INFO with " · ".
        val item = JSONObject(file.readText()).getJSONArray("items").getJSONObject(0)
        assertEquals("/ext/subghz/Garage/door.sub", item.getString("path"))
        assertEquals(1_700_000_000L, item.getLong("flipperModifiedAt"))
        assertEquals("Zorro", item.getString("flipperName"))
        assertEquals("1.2.0 · release · Official", item.getString("firmware"))
        assertEquals(433_920_000L, item.getJSONObject("sub").getLong("frequencyHz"))
        // The Key bytes of door.sub must not appear in the file, because only metadata is
        // imported.
        assertFalse(file.readText().contains("12 34 56"))

        // Deleting by id empties both the flow and the file's items array.
        FlipperHub.deleteImport(rec.id)
        assertEquals(emptyList<ImportedFile>(), FlipperHub.imports.value)
        assertEquals(0, JSONObject(file.readText()).getJSONArray("items").length())
    }

    @Test
    fun diagnosticsLeaveOutSensitiveKeys() {
        rig.connected()
        val d = FlipperHub.diagnostics()
        assertTrue(d, d.contains("status=CONNECTED"))
        // The plan line gives the interfaces and endpoints chosen for the link, in the form the
        // diagnostics text prints them.
        assertTrue(d, d.contains("plan: comm if0 data if1 in 0x81 out 0x01"))
        assertTrue(d, d.contains("firmware_version=1.2.0"))
        // hardware_uid is left out both by key and by value, while other info keys such as
        // firmware_version stay in.
        assertFalse(d, d.contains("hardware_uid") || d.contains("0123456789ABCDEF"))
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [ShadowFlipperConnection::class])
class FlipperScreenTest {
    @get:Rule val tmp = TemporaryFolder()
    @get:Rule val compose = createComposeRule()

    @Test
    fun showAllMasksSensitiveValues() {
        val rig = Rig(tmp.newFolder("ext"))
        rig.connected()
        compose.setContent {
            FlipperScreen(
                FlipperHub.state.collectAsState().value, FlipperHub.imports.collectAsState().value,
                FlipperActions({}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}),
            )
        }
        compose.onNodeWithText("Zorro").assertExists()
        compose.onNodeWithText("87 %").assertExists()
        compose.onNodeWithText("Show all").performScrollTo().performClick()
        compose.onNodeWithText("hardware_uid = ••••CDEF").assertExists()
        compose.onNodeWithText("hardware_name = Zorro").assertExists()
        compose.onAllNodesWithText("0123456789ABCDEF", substring = true).assertCountEquals(0)
    }
}

/** A Flipper's SD card in a folder, the app's FlipperHub, and the steps the tests share. */
class Rig(private val ext: File) {
    val app: Application = ApplicationProvider.getApplicationContext()
    val um: UsbManager = app.getSystemService(UsbManager::class.java)

    /**
     * Each Rig writes the sample card and calls FlipperHub.init, so every test starts the hub on
     * the current Application.
     */
    init {
        sdCard(ext)
        FlipperHub.init(app)
    }

    /**
     * The maker defaults to the one the hub accepts; any other name yields an unverified device.
     */
    fun fake(maker: String = "Flipper Devices Inc.") = FakeFlipper(ext, INFO, POWER, maker)

    fun broadcast(i: Intent) {
        // setPackage addresses the broadcast to the app's own package. Idling the main looper then
        // runs the receivers before this method returns.
        app.sendBroadcast(i.setPackage(app.packageName))
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun plug(f: FakeFlipper, granted: Boolean) {
        // Registers the device with the given grant, then sends ATTACHED so the hub looks again.
        shadowOf(um).addOrUpdateUsbDevice(f.device, granted)
        broadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED))
    }

    /**
     * Goes all the way to a ready session: the device is plugged with permission, connected
     * without confirm, and awaited until the first listing is in and the hub is idle.
     */
    fun connected(): FakeFlipper = fake().also {
        plug(it, granted = true)
        FlipperHub.connect(app, false)
        await("connected") { s -> s.connected && s.dir != null && !s.busy }
    }

    fun browse(path: String?) {
        FlipperHub.browse(path)
        await("listed $path") { !it.busy }
    }

    fun preview(path: String): FPreview {
        FlipperHub.preview(path)
        return await("preview of $path") { !it.busy && it.preview != null }.preview!!
    }

    /**
     * Polls every 20 ms for up to 10 s of wall-clock time, because the hub's work runs on other
     * threads. On timeout, check throws with the hub state in the message.
     */
    fun until(what: String, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!ok()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what: ${FlipperHub.state.value}" }
            Thread.sleep(20)
        }
    }

    /**
     * Returns the state read after the predicate held; callers take the snapshot or preview from
     * it.
     */
    fun await(what: String, ok: (FlipperUi) -> Boolean): FlipperUi {
        until(what) { ok(FlipperHub.state.value) }
        return FlipperHub.state.value
    }

    companion object {
        /**
         * Layout of the sample card: subghz/Garage/door.sub is a Sub-GHz key with a fixed
         * modification time, notes.txt is plain text, subghz/a.sub carries an IR header, and
         * infrared/tv.ir has one parsed and one raw button.
         */
        fun sdCard(ext: File) {
            File(ext, "subghz/Garage").mkdirs()
            File(ext, "subghz/Garage/door.sub").apply {
                writeText("Filetype: Flipper SubGhz Key File\nVersion: 1\nFrequency: 433920000\n" +
                    "Preset: FuriHalSubGhzPresetOok650Async\nProtocol: Princeton\nBit: 24\nKey: 00 00 00 00 00 12 34 56\n")
                setLastModified(1_700_000_000_000L)
            }
            File(ext, "subghz/Garage/notes.txt").writeText("not a capture")
            File(ext, "subghz/a.sub").writeText("Filetype: IR signals file\nVersion: 1\n")
            File(ext, "infrared").mkdirs()
            File(ext, "infrared/tv.ir").writeText("Filetype: IR signals file\nVersion: 1\n#\nname: Power\ntype: parsed\n" +
                "protocol: NEC\naddress: 04 00 00 00\n#\nname: Vol_up\ntype: raw\nfrequency: 38000\ndata: 9000 4500\n")
        }

        /**
         * Key–value pairs the device reports as info and as power. hardware_uid is the value that
         * diagnostics and the screen must hide.
         */
        val INFO = listOf("hardware_name" to "Zorro", "hardware_uid" to "0123456789ABCDEF",
            "firmware_version" to "1.2.0", "firmware_branch" to "release", "firmware_origin_fork" to "Official")
        val POWER = listOf("charge_level" to "87", "battery_voltage" to "4.05")
    }
}
