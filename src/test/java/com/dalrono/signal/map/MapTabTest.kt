/*
 * Starts the whole app through launchApp and opens the Map tab, so these tests go through the real
 * activity and its location and window handling. The Go-to search is used to centre the map on
 * coordinates, and the Ahead view is checked for following the GPS course and for keeping the
 * screen on. awake() walks the activity's view tree for keepScreenOn flags, and each test closes
 * its ActivityScenario at the end.
 */
package com.dalrono.signal.map

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dalrono.signal.ui.MainActivity
import com.dalrono.signal.ui.launchApp
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The Map tab reached from the app's start (SignalApp, then MainActivity). Default screen size: with a width
 * qualifier over 320dp, Robolectric never settles a dialog holding a text field (robolectric#8460).
 */
@RunWith(RobolectricTestRunner::class)
class MapTabTest {
    /**
     * The app launches its own activity, so the rule starts without content and only finds nodes
     * in what launchApp brings up.
     */
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Returns the scenario from launchApp, which the test must close.
     */
    private fun openMap() = launchApp().also { rule.onNodeWithText("Map").performClick() }

    @Test fun goToCentresTheMapOnTheTarget() {
        val s = openMap()
        rule.onNodeWithContentDescription("Go to location", substring = true).performClick()
        // The query dialog's only text field is found by its set-text action.
        rule.onNode(hasSetTextAction()).performTextInput("34.09810, -118.30905")
        rule.onNodeWithText("Search").performClick()
        // The search offers the typed coordinates as a result, and choosing it centres the map
        // there.
        rule.onNodeWithText("Coordinates you entered", substring = true).performClick()
        rule.onNodeWithContentDescription("Selected location", substring = true).assertExists()
        // The camera standing there is now under the centre of the map.
        rule.onNodeWithContentDescription("Offline map", substring = true).performTouchInput { click(center) }
        rule.mainClock.advanceTimeBy(500) // past the double-tap timeout
        rule.onNodeWithText("LADOT speed safety system 1-1").assertExists()
        s.close()
    }

    @Test fun aheadViewTurnsToTheGpsCourseAndLeadsBackToTheMap() {
        // Location and the GPS provider are enabled before launch; no permission is granted here.
        val lm = ApplicationProvider.getApplicationContext<Application>().getSystemService(LocationManager::class.java)
        shadowOf(lm).setLocationEnabled(true)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val s = openMap()
        rule.onNodeWithContentDescription("Ahead view: map turned to your direction", substring = true).performClick()
        rule.onNodeWithContentDescription("Ahead view: map turned so your direction is up", substring = true).assertExists()
        // Driving east on Sunset Blvd: the view turns to the GPS course.
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            // A bearing of 90 degrees with 15 m/s of speed, which the heading line below reports
            // as 90°.
            latitude = 34.09810; longitude = -118.30905; accuracy = 8f; bearing = 90f; speed = 15f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        rule.waitForIdle()
        rule.onNodeWithContentDescription("Heading: AHEAD UP · 90°", substring = true).assertExists()
        rule.onNodeWithContentDescription("Exit Ahead view, back to the normal map").performClick()
        rule.onNodeWithContentDescription("Offline map", substring = true).assertExists()
        s.close()
    }

    /** Whether any view of the activity asks to keep the screen on (Android turns it into FLAG_KEEP_SCREEN_ON). */
    private fun awake(s: ActivityScenario<MainActivity>): Boolean {
        // Checks each view and then its children recursively, so a flag set anywhere under the
        // decor view counts.
        fun on(v: View): Boolean = v.keepScreenOn || (v is ViewGroup && (0 until v.childCount).any { on(v.getChildAt(it)) })
        var r = false
        rule.waitForIdle()
        // onActivity runs the block before returning, so r is set when it is returned.
        s.onActivity { r = on(it.window.decorView) }
        return r
    }

    @Test fun followWithoutPermissionAsksForItAndAheadKeepsTheScreenOnAndTurnsNorthUp() {
        val s = openMap()
        shadowOf(ApplicationProvider.getApplicationContext<Application>())
            .denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        rule.onNodeWithContentDescription(FollowBtn.OFF.description).performClick()
        s.onActivity { assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in shadowOf(it).lastRequestedPermission.requestedPermissions) }
        rule.onNodeWithContentDescription("Ahead view: map turned to your direction", substring = true).performClick()
        // Ahead view keeps the screen on at first; the button toggles that off and then back on.
        assertTrue(awake(s))
        rule.onNodeWithContentDescription("Screen stays on", substring = true).performClick()
        assertFalse(awake(s))
        rule.onNodeWithContentDescription("Normal screen timeout", substring = true).performClick()
        assertTrue(awake(s))
        // The north arrow turns the map north up, and a zoom tapped just before, saved 600 ms later, keeps it so.
        rule.mainClock.autoAdvance = false
        rule.onNodeWithContentDescription("Zoom in").performClick()
        rule.onNodeWithContentDescription("Direction of travel up. Tap for north up.").performClick()
        rule.mainClock.advanceTimeBy(700)
        rule.mainClock.autoAdvance = true
        rule.onNodeWithContentDescription("Heading: NORTH UP", substring = true).assertExists()
        rule.onNodeWithContentDescription("Exit Ahead view, back to the normal map").performClick()
        // Leaving the Ahead view stops keeping the screen on.
        assertFalse(awake(s))
        s.close()
    }
}
