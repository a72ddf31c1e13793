/*
 * Drives the USB link end to end through the launched app. A device is registered with the USB
 * shadow before launch, and the UI is clicked from the Diag tab down to an import.
 * FlipperHub.state is polled between steps because connect, browse and preview finish after the
 * click returns. The second test ties the link to the app lock and the activity lifecycle, and
 * checks the status and message the hub is left with after each event.
 */
package com.dalrono.signal.flipper

import android.hardware.usb.UsbManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import com.dalrono.signal.SignalApp
import com.dalrono.signal.stubs.FakeFlipper
import com.dalrono.signal.stubs.ShadowFlipperConnection
import com.dalrono.signal.ui.launchApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The Flipper link as the app joins it: SignalApp's FlipperHub, the Diag tab's entry card and MainActivity's lifecycle. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowFlipperConnection::class])
class FlipperAppTest {
    /**
     * Each test gets its own directory to hold the device's SD card files, and it is removed
     * afterwards.
     */
    @get:Rule val tmp = TemporaryFolder()
    @get:Rule val rule = createEmptyComposeRule()
    private val app: SignalApp get() = ApplicationProvider.getApplicationContext()

    /** A Flipper on the USB bus, its permission already given; the app has not looked yet. */
    private fun plug() {
        // Fills the folder with Rig's sample files and adds the device with permission already
        // granted. No ATTACHED broadcast is sent, so the app only finds the device when it looks
        // after launch.
        val ext = tmp.newFolder("ext").also { Rig.sdCard(it) }
        shadowOf(app.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(FakeFlipper(ext, Rig.INFO, Rig.POWER).device, true)
    }

    /**
     * Waits up to 10 s on the compose rule's clock for the predicate to hold on the current hub
     * state. A timeout is rethrown as an AssertionError carrying that state, so the failure shows
     * where the link stopped.
     */
    private fun await(what: String, ok: (FlipperUi) -> Boolean) =
        try { rule.waitUntil(10_000) { ok(FlipperHub.state.value) } }
        catch (e: Throwable) { throw AssertionError("waiting for $what: ${FlipperHub.state.value}", e) }

    @Test fun diagCardOpensTheFlipperThatConnectsBrowsesAndImports() {
        plug()
        launchApp()
        rule.onNodeWithText("Diag").performClick()
        rule.onNodeWithText("Flipper Zero (USB)").performClick()
        // Before Connect the card only shows the device as detected. The "Zorro" checked next is
        // the hardware_name from Rig.INFO, shown once the snapshot has been read.
        rule.onNodeWithText(FStatus.DETECTED.label).assertExists()
        rule.onNodeWithText("Connect").performClick()
        await("connected") { it.connected && it.dir == "/ext/subghz" && !it.busy }
        rule.onNodeWithText("Zorro").assertExists()
        // Scrolls first so the click reaches a list row that may lie outside the visible area.
        rule.onNodeWithText("Garage").performScrollTo().performClick()
        await("Garage listed") { it.dir == "/ext/subghz/Garage" && !it.busy }
        rule.onNodeWithText("door.sub").performScrollTo().performClick()
        await("preview") { it.preview != null }
        // "Princeton" is the Protocol line of door.sub as parsed into the preview.
        rule.onNodeWithText("Princeton").assertExists()
        rule.onNodeWithText("Import").performClick()
        // The import list header counts one record, and that record keeps the full device path as
        // sourcePath.
        rule.onNodeWithText("Imported saved-file metadata (1)").performScrollTo()
        assertEquals("/ext/subghz/Garage/door.sub", FlipperHub.imports.value.single().sourcePath)
    }

    @Test fun lockingOrLeavingTheAppDisconnects() {
        plug()
        val s = launchApp()
        // setup returns null on success, and a PIN has to exist before lockNow can lock anything.
        assertNull(app.lock.setup("135792", "135792", iterations = 1000))
        FlipperHub.refresh()
        // Passes false as the confirm flag, which FlipperHubTest shows only matters for an
        // unverified maker. Each call waits until the hub is connected and idle.
        fun connect() { FlipperHub.connect(app, false); await("connected") { it.connected && !it.busy } }

        connect()
        app.lock.lockNow()
        rule.waitForIdle()
        // After waitForIdle the hub is already DISCONNECTED, with a message giving the lock as the
        // reason.
        assertEquals(FStatus.DISCONNECTED to "EzRadar was locked", FlipperHub.state.value.let { it.status to it.message })

        app.lock.unlockTrusted()
        connect()
        // Moving to CREATED stops the activity. The status is read without waiting, so the
        // disconnect has to happen within the lifecycle change itself.
        s.moveToState(Lifecycle.State.CREATED)
        assertEquals(FStatus.DISCONNECTED to "You left EzRadar", FlipperHub.state.value.let { it.status to it.message })
    }
}
