/*
 * Drives the running SignalApp through its shell: the top bar's scan, sound and Safety buttons,
 * the Diag and About tabs, and the Intel overlay's share and debrief actions. Each test starts the
 * app through launchApp and then reads results back from the app itself. It checks Robolectric's
 * record of started services and activities, the engine's state flows, saved preferences and the
 * clipboard. The scan service never runs on its own here, so the first test builds it from the
 * intent the app asked to start.
 */
package com.dalrono.signal.ui

import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.dalrono.signal.SignalApp
import com.dalrono.signal.data.RuleEntity
import com.dalrono.signal.online.Online
import com.dalrono.signal.scan.BleObs
import com.dalrono.signal.scan.ScanService
import com.dalrono.signal.scan.Settings
import com.dalrono.signal.scan.WifiObs
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToneGenerator

/** The top bar, Diag, About and the Intel overlay, each reached from the app's start. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AppShellTest {
    /**
     * An empty compose rule sets no content and launches nothing. It finds the composition of
     * whatever activity launchApp started, so every test must launch before it queries nodes.
     */
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * This is read again on each access and cast to SignalApp. The class therefore relies on the
     * application the manifest names, not the plain Application that the screen tests configure.
     */
    private val app: SignalApp get() = ApplicationProvider.getApplicationContext()

    /** Every text on screen, in tree order, so a KV row reads as its label followed by its value. */
    private fun texts() = rule.onAllNodesWithText("", substring = true).fetchSemanticsNodes()
        .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.map { it.text }

    @Test fun topBarStopsScanningSwitchesSoundAndBackClosesTheOverlay() = runBlocking {
        val s = launchApp()
        rule.onNodeWithContentDescription("Start scanning").performClick()
        // Robolectric records startService without running it. The service is built from that
        // recorded intent and given startId 1, so the app sees a running scan before Stop scanning
        // is looked up.
        val svc = Robolectric.buildService(ScanService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        rule.onNodeWithContentDescription("Stop scanning").performClick()
        val stop = shadowOf(app).nextStartedService
        assertEquals(ScanService.ACTION_STOP, stop.action)
        // The stop intent goes to the same service instance, with startId 2. That makes the
        // running service handle it, not a fresh one.
        svc.withIntent(stop).startCommand(0, 2)
        rule.onNodeWithContentDescription("Start scanning").assertExists()

        // Sound off is saved, and a Watch match then alerts without a tone.
        rule.onNodeWithContentDescription("Sound").performClick()
        // Settings is read anew from storage, so this checks that the switch was saved, not only
        // that the icon changed.
        assertFalse(Settings(app).soundEnabled)
        // join waits only for the insert. The rules flow may publish later, hence the waitFor
        // before matching.
        app.engine.addRule(RuleEntity(type = "SSID_CONTAINS", value = "van", action = "WATCH", label = "van")).join()
        waitFor("rule") { app.engine.rules.value.any { it.value == "van" } }
        // This count is taken before the match as a baseline, so only tones played by this
        // sighting would change it.
        val tones = ShadowToneGenerator.getPlayedTones().size
        // SSID "van-1" contains "van", so the WATCH rule matches. The timestamp is the current
        // elapsed-realtime clock in microseconds.
        app.engine.onWifiResults(listOf(WifiObs("00:30:44:0B:0C:0D", "van-1", -60, 2412, "[ESS]",
            SystemClock.elapsedRealtimeNanos() / 1000)), true)
        // This is checked without waiting, so the test relies on onWifiResults firing the alert
        // before it returns.
        assertEquals(1, app.engine.health.value.alertsFired)
        assertEquals(tones, ShadowToneGenerator.getPlayedTones().size)
        // The database outlives this app: the rule goes, as other tests count rules.
        app.engine.deleteRule(app.engine.rules.value.single { it.value == "van" }).join()

        // Safety opens an overlay headed APP LOCK. A back press through the activity's
        // OnBackPressedDispatcher must then remove it.
        rule.onNodeWithContentDescription("Safety").performClick()
        rule.onNodeWithText("APP LOCK").assertExists()
        s.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText("APP LOCK").assertDoesNotExist()
        s.close()
    }

    @Test fun diagShowsHealthPermissionsCountsAndEntryCardsAndAboutSavesItsSwitch() {
        val s = launchApp()
        rule.onNodeWithText("Diag").performClick()
        rule.waitForIdle()
        // The database outlives each test's app, so the counts are read back from the engine.
        val t = texts().windowed(2)
        // BLUETOOTH_SCAN is expected as DENIED because launchApp grants only the two location
        // permissions. Service reads STOPPED because nothing in this test starts it.
        for (kv in listOf(listOf("Service", "STOPPED"), listOf("Rules", "${app.engine.rules.value.size}"), listOf("ACCESS_FINE_LOCATION", "granted"),
                listOf("BLUETOOTH_SCAN", "DENIED"), listOf("Logged devices", "${app.engine.devices.value.size}")))
            assertTrue("$kv", kv in t)
        rule.onNodeWithText("Flipper Zero (USB)").assertExists()
        rule.onNodeWithText("Radar detector link (Bluetooth)").assertExists()

        rule.onNodeWithText("About").performClick()
        for (card in listOf("IMPORTANT", "HOW TO READ IT", "RADAR BANDS (REFERENCE, NOT DETECTION)", "DATA SOURCES"))
            rule.onNodeWithText(card).assertExists()
        rule.onNodeWithText("Oregon TripCheck key (use my own key)").assertExists()
        // The switch can sit below the fold of the 891dp-high window, so it is scrolled into view
        // before the click.
        rule.onNodeWithText("Traffic layer").performScrollTo().performClick()
        rule.waitForIdle()
        assertTrue(Online.prefs.value.traffic)
        // Online.prefs is held for the whole process. This also checks that its encoded form was
        // written to the "online" preferences file under "prefs".
        assertEquals(Online.prefs.value.encode(), app.getSharedPreferences("online", 0).getString("prefs", null))
        s.close()
    }

    /**
     * The Tile sighting is fed in before launch. waitFor ensures the engine has stored it, so the
     * overlay opens with one device to classify.
     */
    @Test fun intelOverlaySummarisesSharesTheRadarAndCopiesAndSharesTheDebrief() {
        app.engine.onBle(BleObs("D4:11:22:33:44:66", "", -70, -1, "0xFEED", "Tile"))
        waitFor("device") { app.engine.devices.value.isNotEmpty() }
        val s = launchApp()
        rule.onNodeWithContentDescription("Intel: product families, clusters, baseline").performClick()
        rule.onNodeWithText("detected · ", substring = true).assertExists()
        rule.onNodeWithText("DETECTED · TILE TRACKER").assertExists()

        rule.onNodeWithText("Share radar").performClick()
        // Sharing starts a chooser. The actual share intent is the chooser's EXTRA_INTENT, read
        // with the typed getParcelableExtra.
        val radar = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("image/png", radar.type)
        // The image travels as a content stream whose URI must end in .png. That URI comes from
        // the FileProvider whose cache launchApp resets.
        assertTrue(radar.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java).toString().endsWith(".png"))

        rule.onNodeWithText("Debrief").performClick()
        rule.onNodeWithText("Copy").performClick()
        val text = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
        assertTrue(text, "Tile" in text)
        // The header's line count must equal the copied text's line count, which ties the title to
        // the same debrief.
        rule.onNodeWithText("Debrief · ${text.lines().size} lines").assertExists()
        rule.onNodeWithText("Share").performClick()
        val shared = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // Share must send exactly the text that Copy put on the clipboard.
        assertEquals(text, shared.getStringExtra(Intent.EXTRA_TEXT))
        s.close()
    }
}
