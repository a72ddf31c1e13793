/*
 * Composes RulesScreen on its own with fixed alert settings and callbacks that only record what
 * they receive. The tests check that Add validates the value before handing back a rule, and that
 * a rule's switch hands back the flipped flag. They also check that Fleet alerts and Clear device
 * log both wait for confirmation, and that the follow chips change one threshold each. Because the
 * settings and prefs passed in never change, each result shows what one action hands back from
 * those fixed inputs.
 */
package com.dalrono.signal.ui

import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextInput
import com.dalrono.signal.data.RuleEntity
import com.dalrono.signal.intel.FollowPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// The parts run alone on the plain Application; the app tests start SignalApp.
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, qualifiers = "w480dp-h1400dp")
class RulesScreenTest {
    @get:Rule val compose = createComposeRule()

    /**
     * These lists collect callback results in order, and each test reads them after its clicks.
     */
    private val added = mutableListOf<RuleEntity>()
    private val updated = mutableListOf<RuleEntity>()
    private val calls = mutableListOf<String>()
    private var prefs: FollowPrefs? = null

    private fun show(rules: List<RuleEntity> = emptyList()) = compose.setContent {
        RulesScreen(
            rules, AlertSettingsUi(true, 120, true, false, false, 10, false),
            onAdd = { added += it }, onUpdate = { updated += it }, onDelete = { calls += "delete ${it.id}" },
            onSound = {}, onCooldown = { calls += "cooldown $it" }, onBle = {},
            onClearLog = { calls += "clearLog" },
            onFleetAlerts = { calls += "fleet $it" },
            followPrefs = FollowPrefs(), onFollowPrefs = { prefs = it },
        )
    }

    /**
     * The first scrollable node is taken as the screen's list. It is scrolled until a node with
     * the given text is shown.
     */
    private fun scrollTo(text: String) =
        compose.onAllNodes(hasScrollAction())[0].performScrollToNode(hasText(text))

    @Test
    fun addsAValidRuleAndRejectsABadOne() {
        show()
        scrollTo("Add")
        // OUI is the preselected type: a 4-digit prefix is refused with the validator's message.
        compose.onNode(hasSetTextAction() and hasText("OUI")).performTextInput("00:30")
        compose.onNodeWithText("Add").performClick()
        compose.onNodeWithText("OUI prefix: 6-11 hex digits (e.g. 00:30:44)").assertExists()
        assertTrue(added.isEmpty())
        // Appending gives "00:30:44 ", yet the saved value is "00:30:44", so the trailing space is
        // dropped before the rule is handed back.
        compose.onNode(hasSetTextAction() and hasText("OUI")).performTextInput(":44 ")
        compose.onNodeWithText("Label").performTextInput("cams")
        compose.onNodeWithText("Add").performClick()
        compose.waitForIdle()
        assertEquals(1, added.size)
        with(added[0]) {
            assertEquals("OUI", type); assertEquals("00:30:44", value)
            // WATCH is not chosen anywhere in this test, so it is the action the form starts with.
            assertEquals("WATCH", action); assertEquals("cams", label)
        }
    }

    @Test
    fun ruleSwitchHandsBackTheNewEnabledFlag() {
        show(listOf(RuleEntity(id = 7, type = "MAC", value = "aa:bb:cc:dd:ee:ff", action = "WATCH", enabled = true)))
        scrollTo("aa:bb:cc:dd:ee:ff")
        // The last toggleable on screen is the rule's switch (the settings switches come first).
        val switches = compose.onAllNodes(isToggleable())
        // Index size - 1 picks the last toggleable node.
        switches[switches.fetchSemanticsNodes().size - 1].performClick()
        assertEquals(listOf(false), updated.map { it.enabled })
        // The switch hands back a copy of the rule with enabled false and the same id, 7.
        assertEquals(7L, updated[0].id)
    }

    @Test
    fun fleetAlertsAskFirstAndClearLogConfirms() {
        show()
        val switches = compose.onAllNodes(isToggleable())
        // Sound, Bluetooth, Fleet, Priority, Safe Mode: Fleet is the third.
        switches[2].performClick()
        assertTrue(calls.isEmpty())
        compose.onNodeWithText("OK").performClick()
        assertEquals(listOf("fleet true"), calls)
        // The switch stays off after confirming because show() passed fixed settings that the
        // callback never changes.
        switches[2].assertIsOff()
        scrollTo("Clear device log")
        compose.onNodeWithText("Clear device log").performClick()
        // The log is cleared only after the Clear button in the confirmation.
        compose.onNodeWithText("Clear").performClick()
        assertEquals(listOf("fleet true", "clearLog"), calls)
    }

    @Test
    fun followChipsChangeOneThreshold() {
        show()
        scrollTo("4 places")
        compose.onNodeWithText("4 places").performClick()
        // Each chip yields FollowPrefs with one field changed from the defaults. The prefs passed
        // in stay FollowPrefs(), so the second click does not keep minPlaces = 4.
        assertEquals(FollowPrefs(minPlaces = 4), prefs)
        compose.onNodeWithText("1000 m").performClick()
        assertEquals(FollowPrefs(minSpreadM = 1000), prefs)
    }
}
