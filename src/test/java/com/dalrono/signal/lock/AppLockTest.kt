/*
 * Tests AppLock over KeystoreLockStore with a clock read from the now field, so lockouts are
 * driven by adding to now. Each lock() call builds a new AppLock on the same SharedPreferences,
 * which plays the part of a process restart. The tests cover PIN setup, change and removal, the
 * PIN rules, the failure throttle and how it persists, locking on background with a listener, and
 * a damaged stored record.
 */
package com.dalrono.signal.lock

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.dalrono.signal.stubs.FakeAndroidKeyStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The lock as SignalApp makes it: AppLock(KeystoreLockStore(ctx)), with the key store stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AppLockTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * Every AppLock built here reads its time from this field.
     */
    private var now = 1_000_000L

    /**
     * Installs the key store before each test so that KeystoreLockStore can seal the record.
     */
    @Before fun keystore() = FakeAndroidKeyStore.install()

    private fun lock() = AppLock(KeystoreLockStore(ctx)) { now }
    private fun prefs() = ctx.getSharedPreferences("applock", Context.MODE_PRIVATE)

    @Test fun setChangeRemovePin() {
        val lock = lock()
        assertFalse(lock.isSet)
        assertNull(lock.setup("135792", "135792"))
        assertTrue(lock.isSet)
        assertFalse(lock.locked)
        // The stored record is sealed: no part of "v1:iters:salt:hash" is on disk.
        val rec = prefs().getString("rec", null)!!
        // A sealed record does not begin with the plain "v1:" prefix.
        assertFalse(rec.startsWith("v1:"))
        // setup refuses while a PIN is already set; changePin is the path for replacing it.
        assertEquals("A PIN is already set.", lock.setup("246813", "246813"))

        // A new process opens locked and unlocks with the PIN.
        val again = lock()
        assertTrue(again.locked)
        // Wrong carries the wait in ms, then the failure count: this is the first failure, with no
        // wait.
        assertEquals(UnlockResult.Wrong(0, 1), again.unlock("135790"))
        assertTrue(again.locked)
        assertEquals(UnlockResult.Ok, again.unlock("135792"))
        assertFalse(again.locked)

        assertEquals("Current PIN is wrong.", again.changePin("000000", "246813", "246813"))
        assertEquals("New PINs don't match.", again.changePin("135792", "246813", "246814"))
        assertNull(again.changePin("135792", "246813", "246813", iterations = 1000))
        // After the change, a fresh instance rejects the old PIN and accepts the new one.
        assertTrue(lock().unlock("135792") is UnlockResult.Wrong)
        assertEquals(UnlockResult.Ok, lock().unlock("246813"))

        assertEquals("Current PIN is wrong.", again.disable("135792"))
        // disable needs the current PIN. Afterwards the record is gone, and lockNow has nothing to
        // lock in this instance or a new one.
        assertNull(again.disable("246813"))
        assertFalse(again.isSet)
        assertFalse(prefs().contains("rec"))
        again.lockNow()
        assertFalse(again.locked)
        assertFalse(lock().locked)
    }

    @Test fun setupRejectsPolicyAndMismatch() {
        val lock = lock()
        assertEquals("Use at least 6 digits.", lock.setup("1357", "1357"))
        assertEquals("PINs don't match.", lock.setup("135792", "135793"))
        assertFalse(lock.isSet)
    }

    @Test fun pinPolicy() {
        assertEquals("Use at least 6 digits.", PinPolicy.validate("13579"))
        assertEquals("Use at most 12 digits.", PinPolicy.validate("1357913579135"))
        assertNull(PinPolicy.validate("135791357913"))
        assertEquals("Digits only.", PinPolicy.validate("13579a"))
        assertEquals("Don't use one repeated digit.", PinPolicy.validate("777777"))
        for (run in listOf("123456", "789012", "987654", "210987"))
            assertEquals(run, "Don't use a simple sequence.", PinPolicy.validate(run))
        assertNull(PinPolicy.validate("123457"))
    }

    @Test fun throttleSchedule() {
        // The first four failures cost nothing. From the fifth the wait starts at 30 s and doubles
        // each time: 5→30 s, 6→60 s, 7→120 s, 8→240 s. At 12 failures, 30 s·2⁷ = 3840 s passes the
        // one-hour cap, and Int.MAX_VALUE still yields the cap.
        assertEquals(listOf(0L, 0L, 0L, 0L, 30_000L, 60_000L, 120_000L, 240_000L),
            (1..8).map { Throttle.lockoutFor(it) })
        assertEquals(3_600_000L, Throttle.lockoutFor(12))
        assertEquals(3_600_000L, Throttle.lockoutFor(Int.MAX_VALUE))
        // Moving the clock back before the last failure re-applies the full lockout.
        val t = (1..6).fold(Throttle()) { acc, _ -> acc.onFailure(100_000L) }
        assertEquals(60_000L, t.waitMs(100_000L))
        assertEquals(0L, t.waitMs(160_000L))
        assertEquals(60_000L, t.waitMs(50_000L))
        // Text that cannot be decoded gives a fresh Throttle, and encode followed by decode
        // returns an equal value.
        assertEquals(Throttle(), Throttle.decode("junk"))
        assertEquals(t, Throttle.decode(t.encode()))
    }

    @Test fun wrongPinsAreThrottledAcrossRestarts() {
        assertNull(lock().setup("135792", "135792", iterations = 1000))
        val lock = lock()
        // The fifth failure, at now = 1_000_000, sets a 30 s wait.
        repeat(4) { assertEquals(UnlockResult.Wrong(0, it + 1), lock.unlock("000001")) }
        assertEquals(UnlockResult.Wrong(30_000, 5), lock.unlock("000001"))
        // The wait survives a restart and even the right PIN waits, without counting a failure.
        now += 10_000
        // Ten seconds later a fresh instance still sees 20 s left and refuses even the right PIN,
        // and changePin is refused with the same wait.
        assertEquals(UnlockResult.Throttled(20_000), lock().unlock("135792"))
        assertEquals(20_000L, lock().throttle().waitMs(now))
        assertEquals("Too many attempts. Wait 20 s.", lock().changePin("135792", "246813", "246813"))
        now += 20_000
        // At 30 s the wait has passed, and the sixth failure sets 60 s. After that wait the right
        // PIN opens the lock and resets the throttle.
        assertEquals(UnlockResult.Wrong(60_000, 6), lock.unlock("000001"))
        now += 60_000
        assertEquals(UnlockResult.Ok, lock.unlock("135792"))
        assertEquals(Throttle(), lock.throttle())
    }

    @Test fun lockNowAndOnBackground() {
        val lock = lock()
        val seen = mutableListOf<Boolean>()
        lock.observe { seen += it }
        lock.lockNow(); lock.onBackground()
        assertEquals(listOf(false), seen)  // no PIN: nothing locks
        assertNull(lock.setup("135792", "135792", iterations = 1000))
        // Locking on background is on by default once a PIN exists.
        assertTrue(lock.lockOnBackground)
        lock.onBackground()
        assertTrue(lock.locked)
        lock.unlockTrusted()
        assertFalse(lock.locked)
        lock.lockOnBackground = false
        lock.onBackground()
        assertFalse(lock.locked)
        // A new instance reads the setting back as off, so the setting is stored.
        assertFalse(lock().lockOnBackground)
        lock.lockNow()
        assertTrue(lock.locked)
        // The third onBackground, run with the setting off, adds no value; the final true comes
        // from lockNow.
        assertEquals(listOf(false, false, true, false, true), seen)
    }

    @Test fun unreadableRecordStaysLocked() {
        assertNull(lock().setup("135792", "135792", iterations = 1000))
        // Overwrites rec with text that is not a sealed record. The lock then opens locked, and
        // neither a trusted unlock nor the right PIN opens it.
        prefs().edit().putString("rec", "AAAA:BBBB").commit()
        val lock = lock()
        assertTrue(lock.locked)
        lock.unlockTrusted()
        assertTrue(lock.locked)
        assertNotNull(lock.unlock("135792") as? UnlockResult.Wrong)
        assertTrue(lock.locked)
    }
}
