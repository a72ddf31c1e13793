/*
 * Tests LockScreen on its own. show renders it with a given LockUi and collects every submitted
 * PIN in a list, and unlockMessage is checked for the LockUi it builds from each UnlockResult.
 */
package com.dalrono.signal.lock

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.dalrono.signal.alerts.AlertRun
import com.dalrono.signal.rec.RecUi
import com.dalrono.signal.ui.LockScreen
import com.dalrono.signal.ui.LockUi
import com.dalrono.signal.ui.unlockMessage
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The lock screen as Locked() feeds it: its state comes from unlockMessage(AppLock.unlock(pin)). */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LockScreenTest {
    @get:Rule val rule = createComposeRule()

    private fun show(ui: LockUi, pins: MutableList<String>) = rule.setContent {
        // The lambda that receives the PIN is the submit callback; all the other arguments are
        // fixed values.
        LockScreen(ui, RecUi(), 0L, false, { pins += it }, {}, {}, AlertRun(), {})
    }

    @Test fun entersDigitsOnlyAndSubmitsFromSixOn() {
        val pins = mutableListOf<String>()
        show(LockUi(), pins)
        rule.onNodeWithText("PIN").performTextInput("12a345")  // refused as a whole
        // Five digits keep Unlock disabled. The sixth enables it, and one click submits the
        // six-digit text once.
        rule.onNodeWithText("PIN").performTextInput("13579")
        rule.onNodeWithText("Unlock").assertIsNotEnabled()
        rule.onNodeWithText("PIN").performTextInput("2")
        rule.onNodeWithText("Unlock").assertIsEnabled().performClick()
        assertEquals(listOf("135792"), pins)
    }

    @Test fun wrongPinShowsMessageAndWait() {
        val pins = mutableListOf<String>()
        // Wrong(30_000, 5) shows the wrong-PIN text and a 30 s wait (30_000 ms / 1000), and Unlock
        // stays disabled during it.
        show(unlockMessage(UnlockResult.Wrong(30_000, 5)), pins)
        rule.onNodeWithText("Wrong PIN.").assertExists()
        rule.onNodeWithText("Try again in 30 s.").assertExists()
        rule.onNodeWithText("Unlock").assertIsNotEnabled()
        // Ok gives the plain LockUi, and Throttled keeps its wait in ms with a generic message.
        assertEquals(LockUi(), unlockMessage(UnlockResult.Ok))
        assertEquals(LockUi(1_500, "Too many attempts."), unlockMessage(UnlockResult.Throttled(1_500)))
    }
}
