package com.dalrono.signal.alerts

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.dalrono.signal.map.CamGroup
import com.dalrono.signal.map.CamLayer
import com.dalrono.signal.map.CameraPoint
import com.dalrono.signal.map.Fix
import com.dalrono.signal.map.LocStatus
import com.dalrono.signal.map.MapAssets
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// The engine as CameraAlertService feeds it: one LIVE fix per onLoc, the settings of AlertPrefs.
// The parts run alone on the plain Application; the app tests start SignalApp.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AlertEngineTest {
    private val s = AlertSettings()   // LADOT_LIVE on (CHIME), the rest off; radius 300, 10 min
    private val sec = 1_000_000_000L
    private var t = 100 * sec

    private fun cam(key: String, lat: Double, group: CamGroup = CamGroup.LADOT_LIVE) =
        CameraPoint(key, CamLayer.LADOT, group, -118.3, lat, key, "", null, false, null,
            emptyList(), emptyList())

    /** A fresh fix [northM] metres north of latitude [lat], [dt] seconds after the last one. */
    private fun AlertEngine.at(lat: Double, northM: Double, acc: Float = 20f, dt: Long = 1,
                               st: AlertSettings = s): AlertEvent? {
        t += dt * sec
        return onFix(Fix(lat + northM / 111_195.0, -118.3, acc, t, "gps"), LocStatus.LIVE, t, st)
    }

    @Test
    fun approachingABundledCameraAlertsWithItsCategoryTone() {
        val ctx = ApplicationProvider.getApplicationContext<Application>()
        val points = MapAssets.load(ctx).second.points
        val p = points.first { it.key == "ladot:1-1" }
        assertEquals(CamGroup.LADOT_LIVE, p.group)
        val e = AlertEngine(points)
        t += sec
        val ev = e.onFix(Fix(p.lat + 200 / 111_195.0, p.lon, 10f, t, "gps"), LocStatus.LIVE, t,
            AlertPrefs.load(ctx))!!
        assertEquals("ladot:1-1", ev.primary.key)
        assertEquals(Tone.CHIME, ev.tone)
        assertFalse(ev.silent)
        assertEquals("cam_alert_tone_chime", AlertChannels.forEvent(ev))
        assertEquals(GateReason.OK, e.gate)
        assertTrue(AlertText.title(ev).startsWith("Near reported"))
    }

    @Test
    fun entryNeedsTwoFixesInsideOrOneWhoseAccuracyIsInside() {
        // Inner radius for a LADOT pin: 300 + 50 m.
        val e = AlertEngine(listOf(cam("a", 34.0)))
        assertNull(e.at(34.0, 300.0, acc = 80f))         // 380 > 350: one fix is not enough
        assertEquals(GateReason.OK, e.gate)
        assertNotNull(e.at(34.0, 290.0, acc = 80f))      // the second inside enters
        val e2 = AlertEngine(listOf(cam("b", 34.0)))
        assertEquals("b", e2.at(34.0, 320.0, acc = 25f)!!.primary.key)   // 345 <= 350
        val e3 = AlertEngine(listOf(cam("c", 34.0)))
        assertNull(e3.at(34.0, 340.0, acc = 20f))
        assertNull(e3.at(34.0, 400.0, acc = 20f))        // leaving resets the count
        assertNull(e3.at(34.0, 340.0, acc = 20f))
    }

    @Test
    fun categoriesOffAndSilencedPinsNeverAlert() {
        val e = AlertEngine(listOf(cam("red", 34.0, CamGroup.RED_LIGHT), cam("pin", 34.5)))
        val st = s.copy(pins = mapOf("pin" to PinRule(off = true)))
        repeat(2) { assertNull(e.at(34.0, 0.0, st = st)) }
        repeat(2) { assertNull(e.at(34.5, 0.0, st = st)) }
        val on = st.copy(cats = st.cats + (CamGroup.RED_LIGHT to CatSetting(true, Tone.BELL)))
        assertEquals(Tone.BELL, e.at(34.0, 0.0, st = on)!!.tone)
    }

    @Test
    fun aPinAlertsAgainOnlyAfterLeavingAndItsQuietTime() {
        val e = AlertEngine(listOf(cam("a", 34.0)))
        assertNotNull(e.at(34.0, 0.0))
        assertNull(e.at(34.0, 100.0))                    // still inside
        assertNull(e.at(34.0, 600.0))                    // out past 1.5 x inner
        assertNull(e.at(34.0, 0.0, dt = 60))             // back within 10 min: quiet
        assertNull(e.at(34.0, 600.0))
        assertNotNull(e.at(34.0, 0.0, dt = 600))         // after the quiet time
    }

    @Test
    fun soundIsRateLimitedButTheAlertStillShows() {
        // Pins 2 km apart, one per visit.
        val e = AlertEngine((0 until 8).map { cam("p$it", 34.0 + it * 0.02) })
        val first = e.at(34.0, 0.0)!!
        assertFalse(first.silent)
        val close = e.at(34.02, 0.0, dt = 5)!!           // 5 s after a sounded alert
        assertTrue(close.silent)
        assertEquals(Tone.CHIME, close.tone)
        assertEquals(AlertChannels.SILENT, AlertChannels.forEvent(close))
        // 11 s apart: sounds until 6 have sounded within 2 min.
        val sounded = (2 until 8).map { !e.at(34.0 + it * 0.02, 0.0, dt = 11)!!.silent }
        assertEquals(listOf(true, true, true, true, true, false), sounded)
    }

    @Test
    fun gateBlocksStaleCoarseAndApproximateFixes() {
        val e = AlertEngine(listOf(cam("a", 34.0)))
        assertNull(e.at(34.0, 0.0, acc = 120f))          // radius 300: accuracy must be <= 100 m
        assertEquals(GateReason.INACCURATE, e.gate)
        t += 20 * sec
        assertNull(e.onFix(Fix(34.0, -118.3, 5f, t - 11 * sec, "gps"), LocStatus.LIVE, t, s))
        assertEquals(GateReason.STALE, e.gate)
        assertNull(e.onFix(Fix(34.0, -118.3, 5f, t, "network"), LocStatus.APPROXIMATE, t, s))
        assertEquals(GateReason.APPROXIMATE, e.gate)
        val muted = e.at(34.0, 0.0, st = s.copy(muted = true))!!
        assertNull(muted.tone)
        assertTrue(muted.silent)
    }
}
