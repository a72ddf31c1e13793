/*
 * Tests the lock through the launched MainActivity and the app's own AppLock. It covers PIN entry
 * on the lock screen, the wait after repeated wrong PINs, locking when the activity stops, the PIN
 * dialog's submit function and the FLAG_SECURE window flag, and biometric unlock through the
 * BiometricPrompt shadow. Switches are written straight into the safety_ui preferences, before
 * launch or before the flag is applied again.
 */
package com.dalrono.signal.lock

import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.view.WindowManager
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dalrono.signal.SignalApp
import com.dalrono.signal.stubs.FakeAndroidKeyStore
import com.dalrono.signal.ui.MainActivity
import com.dalrono.signal.ui.PinMode
import com.dalrono.signal.ui.PinSubmit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

/** The lock as the app joins it: SignalApp's AppLock(KeystoreLockStore), MainActivity's Locked() and LockScreen. */
@RunWith(RobolectricTestRunner::class)
class MainActivityLockTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app: SignalApp get() = ApplicationProvider.getApplicationContext()
    /**
     * The preferences that hold the hideRecents and biometric switches the activity reads.
     */
    private val ui get() = app.getSharedPreferences("safety_ui", Context.MODE_PRIVATE)

    @Before fun keystore() = FakeAndroidKeyStore.install()

    private fun setPin() = assertNull(app.lock.setup("135792", "135792", iterations = 1000))
    /**
     * Reads FLAG_SECURE from the activity's window on its own thread; when it is set, screenshots
     * and the recents thumbnail are blocked.
     */
    private fun secure(s: ActivityScenario<MainActivity>): Boolean {
        var on = false
        s.onActivity { on = it.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0 }
        return on
    }
    /**
     * Types and submits a PIN, then waits for "Checking…" to disappear, since the check ends some
     * time after the click.
     */
    private fun enter(pin: String) {
        rule.onNodeWithText("PIN").performTextInput(pin)
        rule.onNodeWithText("Unlock").performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Checking…").fetchSemanticsNodes().isEmpty() }
    }

    @Test fun opensLockedAndUnlocksWithPin() {
        // lockNow runs before launch, so the activity opens on the lock screen with FLAG_SECURE
        // set.
        setPin(); app.lock.lockNow()
        val s = ActivityScenario.launch(MainActivity::class.java)
        rule.onNodeWithText("Locked").assertExists()
        assertTrue(secure(s))
        enter("000001")
        rule.onNodeWithText("Wrong PIN.").assertExists()
        assertTrue(app.lock.locked)
        enter("135792")
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Locked").fetchSemanticsNodes().isEmpty() }
        assertFalse(app.lock.locked)
    }

    @Test fun wrongPinsShowTheWait() {
        setPin(); app.lock.lockNow()
        ActivityScenario.launch(MainActivity::class.java)
        // After FREE_ATTEMPTS wrong entries the screen shows the 30 s wait and Unlock is disabled.
        repeat(Throttle.FREE_ATTEMPTS) { enter("000001") }
        rule.onNodeWithText("Try again in 30 s.").assertExists()
        rule.onNodeWithText("Unlock").assertIsNotEnabled()
        assertTrue(app.lock.locked)
    }

    @Test fun locksOnLeaveWhileTheSettingIsOn() {
        setPin()
        val s = ActivityScenario.launch(MainActivity::class.java)
        // Setting a PIN does not lock the app by itself.
        rule.onNodeWithText("Locked").assertDoesNotExist()
        // Moving to CREATED stops the activity, which locks the app; returning to RESUMED shows
        // the lock screen. With the setting off, a stop leaves the app unlocked.
        s.moveToState(Lifecycle.State.CREATED)
        assertTrue(app.lock.locked)
        s.moveToState(Lifecycle.State.RESUMED)
        rule.onNodeWithText("Locked").assertExists()
        app.lock.unlockTrusted()
        app.lock.lockOnBackground = false
        s.moveToState(Lifecycle.State.CREATED)
        assertFalse(app.lock.locked)
    }

    @Test fun pinDialogSubmitSetsAndRemovesPinAndSecureWindow() {
        val s = ActivityScenario.launch(MainActivity::class.java)
        assertFalse(secure(s))
        // tick counts successful submits: it only rises when a submit returns null.
        val tick = mutableIntStateOf(0)
        s.onActivity {
            // PinSubmit(mode, activity, tick) yields a function of (current, new, confirm) that
            // returns an error text or null. SETUP is given an empty current PIN.
            assertEquals("PINs don't match.", PinSubmit(PinMode.SETUP, it, tick)("", "135792", "135793"))
            assertNull(PinSubmit(PinMode.SETUP, it, tick)("", "135792", "135792"))
        }
        assertEquals(1, tick.intValue)
        assertTrue(app.lock.isSet)
        // Once a PIN exists the window becomes secure without any explicit applySecure call.
        assertTrue(secure(s))
        // hideRecents off keeps screenshots and the recents thumbnail even with a PIN.
        ui.edit().putBoolean("hideRecents", false).commit()
        s.onActivity { it.applySecure() }
        assertFalse(secure(s))
        ui.edit().putBoolean("hideRecents", true).commit()
        s.onActivity {
            // Two more successes, a change and then a disable, take tick to 3, and after the
            // disable the window is no longer secure.
            assertEquals("Current PIN is wrong.", PinSubmit(PinMode.CHANGE, it, tick)("000001", "246813", "246813"))
            assertNull(PinSubmit(PinMode.CHANGE, it, tick)("135792", "246813", "246813"))
            assertNull(PinSubmit(PinMode.DISABLE, it, tick)("246813", "", ""))
        }
        assertFalse(app.lock.isSet)
        assertFalse(secure(s))
        assertEquals(3, tick.intValue)
    }

    @Test fun biometricUnlocksOnlyWhenOn() {
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        setPin(); app.lock.lockNow()
        // On the first launch the biometric switch is unset, so no prompt appears; the activity is
        // closed before the switch is turned on.
        ActivityScenario.launch(MainActivity::class.java).close()
        rule.waitForIdle()
        assertNull(ShadowBiometricPrompt.getCurrentPrompt())  // setting off: no prompt
        ui.edit().putBoolean("biometric", true).commit()
        ActivityScenario.launch(MainActivity::class.java)
        rule.waitForIdle()
        // With the switch on and the shadow able to authenticate, launching shows a prompt, and a
        // successful session removes the lock screen.
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt())
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Locked").fetchSemanticsNodes().isEmpty() }
        assertFalse(app.lock.locked)
    }
}
