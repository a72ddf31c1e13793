/*
 * Checks alert settings on a plain Application. The tests cover AlertPrefs saving to and loading
 * from SharedPreferences, and AlertSettings.decode recovering from bad text. They also check the
 * order in which toneFor weighs the category against the pin rule, and how AlertTap routes a
 * notification tap. The save test also checks that saving publishes the same value on
 * CameraAlertBus.settings.
 */
package com.dalrono.signal.alerts

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.dalrono.signal.map.CamGroup
import com.dalrono.signal.map.CamLayer
import com.dalrono.signal.map.CameraPoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// The parts run alone on the plain Application; the app tests start SignalApp.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AlertSettingsTest {
    private val ctx = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun settingsAreSavedInCameraAlertsPrefsAndPublished() {
        val s = AlertSettings(
            radiusM = 1000, cooldownMin = 30, muted = true,
            cats = AlertSettings.DEFAULT_CATS + (CamGroup.OSM_FLOCK to CatSetting(true, Tone.BELL)),
            pins = mapOf("osm:1;a=b|c" to PinRule(off = true), "ladot:5-2" to PinRule(Tone.DING)),
        )
        AlertPrefs.save(ctx, s)
        // Reads the stored string directly, so the test pins the on-disk format and not just a
        // round trip.
        val raw = ctx.getSharedPreferences("camera_alerts", Context.MODE_PRIVATE).getString("settings", null)!!
        assertTrue(raw, raw.startsWith("v=1;r=1000;cd=30;m=1;c.LADOT_LIVE=1:CHIME;"))
        // The pin key is percent-escaped, so its own ':', ';', '=' and '|' can't split the
        // ';'-separated fields.
        assertTrue(raw, raw.contains(";c.OSM_FLOCK=1:BELL;") && raw.contains(";p.osm%3A1%3Ba%3Db%7Cc=OFF"))
        assertEquals(s, AlertPrefs.load(ctx))
        assertEquals(s, CameraAlertBus.settings.value)
    }

    @Test
    fun decodingFallsBackRatherThanFailing() {
        assertEquals(AlertSettings(), AlertSettings.decode(null))
        assertEquals(AlertSettings(), AlertSettings.decode("p.%zz=OFF"))   // bad escape: defaults
        // Each bad field is dropped on its own while the rest still load. r=200 and cd=7 don't
        // stick, so the values stay at 300 and 10. m=yes isn't read as true. The unknown tone
        // leaves CALTRANS on and RISING. The unknown category, the DEF pin and the bare junk leave
        // nothing behind.
        val d = AlertSettings.decode("r=200;cd=7;m=yes;c.CALTRANS=1:NOPE;c.NOPE=1:BELL;p.k=DEF;junk")
        assertEquals(300, d.radiusM)
        assertEquals(10, d.cooldownMin)
        assertEquals(false, d.muted)
        assertEquals(CatSetting(true, Tone.RISING), d.cat(CamGroup.CALTRANS))
        assertTrue(d.pins.isEmpty())
    }

    @Test
    fun toneForPutsTheCategoryFirstThenThePin() {
        fun p(key: String, g: CamGroup) = CameraPoint(key, CamLayer.OSM_ALPR, g, 0.0, 0.0, key, "",
            null, false, null, emptyList(), emptyList())
        val s = AlertSettings(pins = mapOf("a" to PinRule(Tone.PULSE), "b" to PinRule(off = true),
            "c" to PinRule(Tone.PULSE)))
        assertEquals(Tone.PULSE, s.toneFor(p("a", CamGroup.LADOT_LIVE)))
        assertNull(s.toneFor(p("b", CamGroup.LADOT_LIVE)))
        assertNull(s.toneFor(p("c", CamGroup.OSM_OTHER)))         // category off wins
        assertEquals(Tone.CHIME, s.toneFor(p("d", CamGroup.LADOT_LIVE)))
        // anyOn is false once every category is off, whatever tone each one keeps.
        assertEquals(false, AlertSettings(cats = CamGroup.entries.associateWith { CatSetting(false, Tone.DING) }).anyOn())
    }

    @Test
    fun aTapRoutesToTheMapOrWaitsForUnlock() {
        assertEquals(AlertTap.Action.ShowOnMap("ladot:1-1"), AlertTap.route(false, "ladot:1-1"))
        assertEquals(AlertTap.Action.HoldUntilUnlock("ladot:1-1"), AlertTap.route(true, "ladot:1-1"))
        // A blank key gives None even while locked.
        assertEquals(AlertTap.Action.None, AlertTap.route(true, " "))
    }
}
