/*
 * Exercises MainActivity against the process's SignalApp engine. Each test launches the app, feeds
 * one Wi-Fi access point and one BLE tracker straight into the engine, and waits for the tracker's
 * row before using the radar, the List tab, the device dialog and the Rules tab. Assertions read
 * the engine's state flows and settings to confirm that each tap reached it, and read chooser
 * intents and the clipboard for exports and the debrief. The database outlives each test, so
 * cleanUp removes rules, the nickname and the log afterwards.
 */
package com.dalrono.signal.ui

import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.click
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dalrono.signal.SignalApp
import com.dalrono.signal.resetFileProviderCache
import com.dalrono.signal.scan.BleObs
import com.dalrono.signal.scan.WifiObs
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Devices fed into the engine as the scanners do, then used from the app's tabs and the device dialog.
 * The window is tall at the default width: a wider one makes a text field in a dialog never idle (robolectric#8460).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1400dp")
class AppDevicesTest {
    /**
     * An empty rule: launchApp starts the activity, and the rule only finds and drives its nodes.
     */
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * Getters are read on each use, so they follow the application of the running test.
     */
    private val app get() = ApplicationProvider.getApplicationContext<SignalApp>()
    private val engine get() = app.engine
    /**
     * Keys are a type prefix plus the MAC without colons.
     */
    private val cafe = "W:001122334455"
    private val tile = "B:C40000000042"

    private fun start(): ActivityScenario<MainActivity> {
        val s = launchApp()
        // The timestamp is given in microseconds since boot, from elapsed nanoseconds divided by
        // 1000.
        engine.onWifiResults(listOf(WifiObs("00:11:22:33:44:55", "cafe", -30, 2437, "[WPA2-PSK-CCMP][ESS]",
            SystemClock.elapsedRealtimeNanos() / 1000)), true)
        // The short sleep puts the BLE sighting after the Wi-Fi one, which the Last seen sort in
        // the List test relies on.
        Thread.sleep(5)
        engine.onBle(BleObs("C4:00:00:00:00:42", "Tile", -70, -1, "0xFEED", "Tile"))
        // The BLE row's label starts with ■. Waiting for it means the engine's devices have
        // reached the UI.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("■ Tile").fetchSemanticsNodes().isNotEmpty() }
        return s
    }

    // The database is one per process (SignalDb.get): what these tests wrote is removed for the tests after them.
    @After fun cleanUp() = runBlocking {
        // Each delete is joined, so the next test starts with no rules.
        engine.rules.value.forEach { engine.deleteRule(it).join() }
        // An empty nickname removes the one a test may have saved.
        engine.setNickname(cafe, "").join()
        engine.clearLog().join()
    }

    /**
     * Wraps waitUntil so that a timeout names the condition that failed.
     */
    private fun until(what: String, cond: () -> Boolean) = try {
        rule.waitUntil(5_000) { cond() }
    } catch (e: Throwable) { throw AssertionError("timed out: $what", e) }

    private fun tap(text: String) {
        val n = rule.onNodeWithText(text)
        // Chips in scrolling rows and dialogs are scrolled into view first; other nodes have no scroll parent.
        runCatching { n.performScrollTo() }
        n.performClick()
    }

    /** The intent handed to the share sheet by the last chooser the app started. */
    @Suppress("DEPRECATION")
    private fun shared(): Intent {
        // Each call consumes the next started activity, so calls must follow the shares one to one
        // and in order.
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT)!!
    }

    @Test fun radarDotAndListRowOpenTheDeviceDialog() {
        val s = start()
        // The radar's content description begins with this text; substring matching allows what
        // follows.
        val disc = rule.onNodeWithContentDescription("Radar with", substring = true)
        val size = disc.fetchSemanticsNode().size
        // The dot is placed from a list holding only the access point and the disc's measured
        // size, and the test taps there. The dialog shows the full MAC.
        val dot = RadarGeometry.place(engine.devices.value.filter { it.d.key == cafe },
            size.width.toFloat(), size.height.toFloat()).single()
        disc.performTouchInput { click(Offset(dot.x, dot.y)) }
        rule.onNodeWithText("00:11:22:33:44:55").assertExists()
        tap("Dismiss")
        rule.onNodeWithText("■ Tile").performClick()
        rule.onNodeWithText("C4:00:00:00:00:42").assertExists()
        s.close()
    }

    @Test fun listTabSortsFiltersExportsAndDebriefs() {
        val s = start()
        // Called before the exports build content URIs.
        resetFileProviderCache()
        rule.onNodeWithText("List").performClick()
        // The top edge of the first node with that text, used to compare row order.
        fun top(t: String) = rule.onAllNodesWithText(t).onFirst().fetchSemanticsNode().boundsInRoot.top
        // By default the stronger signal comes first: -30 dBm above -70 dBm.
        assertTrue("strongest first", top("cafe") < top("Tile"))
        tap("Last seen")
        // The tracker was heard after the access point, so it leads this sort.
        assertTrue("newest first", top("Tile") < top("cafe"))
        tap("Last 5 min")
        rule.onNodeWithText("Last 5 min").assertIsNotSelected()
        // After the Last seen sort, the first Follow button belongs to the tracker's row.
        rule.onAllNodesWithContentDescription("Follow").onFirst().performClick()
        assertEquals(setOf(tile), engine.follow.value)

        tap("Filter")
        // The chip shows the BLE count; unticking it hides the tracker.
        tap("BLE (1)")
        tap("Done")
        assertEquals(ViewFilter(ble = false), engine.viewFilter.value)
        rule.onNodeWithText("Tile").assertDoesNotExist()
        // Clear restores the default ViewFilter.
        tap("Clear")
        assertEquals(ViewFilter(), engine.viewFilter.value)

        // Safe mode reaches the engine and the exports redact names.
        tap("Safe Mode")
        assertTrue(engine.scanAlerts.value.safeMode)
        for ((chip, type) in listOf("CSV" to "text/csv", "JSON" to "application/json")) {
            tap(chip)
            val share = shared()
            assertEquals(type, share.type)
            @Suppress("DEPRECATION")
            val uri = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
            // The URI's last segment is the file name under filesDir/exports, so the export is
            // read from disk.
            val body = File(File(app.filesDir, "exports"), uri.lastPathSegment!!).readText()
            // Redaction: the Wi-Fi section is present but the SSID is not.
            assertTrue(body, body.contains("SAFE MODE") && body.contains("WIFI") && !body.contains("cafe"))
        }

        tap("More…")
        rule.onNodeWithText("INTEL").assertExists()
        tap("CLOSE")

        tap("Debrief")
        rule.onNodeWithText("Debrief · ", substring = true).assertExists()
        tap("Copy")
        var text = ""
        // The clipboard is read on the activity's thread through onActivity.
        s.onActivity { text = it.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString() }
        assertTrue(text, text.startsWith("EzRadar debrief") && text.contains("SAFE MODE"))
        tap("Share")
        // The debrief's Share sends the copied text as EXTRA_TEXT.
        assertEquals(text, shared().getStringExtra(Intent.EXTRA_TEXT))
        s.close()
    }

    @Test fun deviceDialogActionsReachTheEngineAndTheRulesTab() {
        val s = start()
        rule.onNodeWithText("■ Tile").performClick()
        tap("Mark safe")
        // until is used where the engine stores changes in the background. Follow and mine are
        // asserted at once further on.
        until("safe") { tile in engine.followSafe.value }
        tap("Track MAC")
        until("rule") { engine.rules.value.any { it.type == "MAC" && it.value == "C4:00:00:00:00:42" && it.action == "WATCH" } }

        // ● marks the Wi-Fi row here, as ■ marks the BLE row.
        rule.onNodeWithText("● cafe").performClick()
        tap("Add nickname")
        rule.onNodeWithText("Nickname").performTextInput("Van")
        tap("Save")
        until("nickname") { engine.nicknames.value[cafe] == "Van" }
        tap("Follow this device")
        assertEquals(setOf(cafe), engine.follow.value)
        tap("Mark as mine")
        assertTrue(cafe in engine.intelPrefs.value.mine)
        tap("1 h")
        rule.onNodeWithText("1 h").assertIsSelected()
        tap("Isolate channel 6")
        // Isolating the channel turns BLE off and limits bands to WifiBand.B24 and channel 6.
        assertEquals(ViewFilter(ble = false, bands = setOf(WifiBand.B24), channel = 6), engine.viewFilter.value)
        // The row is now found by its nickname, and the dialog is opened again from it.
        rule.onNodeWithText("● Van").performClick()
        tap("Isolate ${WifiBand.B24.label} band")
        // Isolating the band leaves the channel unset.
        assertEquals(ViewFilter(ble = false, bands = setOf(WifiBand.B24)), engine.viewFilter.value)
        rule.onNodeWithText("● Van").performClick()
        tap("Show only this device")
        // The filter keeps only followedOnly, and the follow set still holds just this device.
        assertEquals(ViewFilter(followedOnly = true), engine.viewFilter.value)
        assertEquals(setOf(cafe), engine.follow.value)

        // The rule added from the dialog is listed on the Rules tab, where it can be switched off;
        // the cooldown is typed in seconds.
        rule.onNodeWithText("Rules").performClick()
        // Replacing the text sets cooldownSec at once, in seconds.
        rule.onNodeWithText("Cooldown (seconds)").performTextReplacement("45")
        assertEquals(45, engine.settings.cooldownSec)
        // Scrolls the single node with a vertical scroll range until the MAC rule is in view.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
            .performScrollToNode(hasText("C4:00:00:00:00:42"))
        // The last toggleable node is taken as that rule's switch.
        rule.onAllNodes(isToggleable()).onLast().performClick()
        until("rule off") { engine.rules.value.none { it.enabled } }
        // Switching the rule off keeps it in the list; only its enabled flag changes.
        assertFalse(engine.rules.value.isEmpty())
        s.close()
    }
}
