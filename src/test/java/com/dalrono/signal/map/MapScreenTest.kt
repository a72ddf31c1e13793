/*
 * Drives the MapScreen composable directly under Robolectric on a 400 by 800 dp screen, using the
 * bundled offline data and stubbed online feeds. show() hosts the screen with its own remembered
 * state and copies each change back into the layers and alerts fields, so a test can check what
 * the screen handed on to be saved. Taps go through the "Offline map" node and then move the clock
 * past the double-tap timeout, and pinAt checks where a pin lands by tapping it and closing its
 * detail. Tests that switch Online preferences, packs or the feed host reset them in finally
 * blocks, because that state would otherwise carry into later tests.
 */
package com.dalrono.signal.map

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.click
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.dalrono.signal.alerts.AlertSettings
import com.dalrono.signal.online.Online
import com.dalrono.signal.online.OnlinePrefs
import com.dalrono.signal.online.StateBoxes
import com.dalrono.signal.online.TrafficItem
import com.dalrono.signal.online.TrafficKind
import com.dalrono.signal.online.TrafficSource
import com.dalrono.signal.online.TrafficState
import com.dalrono.signal.online.Urls
import com.dalrono.signal.stubs.FeedHosts
import com.dalrono.signal.ui.CompassReading
import com.dalrono.signal.ui.CompassStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

/** The Map tab as MainActivity shows it, on the bundled offline data. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w400dp-h800dp")
class MapScreenTest {
    /**
     * A plain compose rule with a host activity, which the pack test casts to reach the activity
     * for the file picker.
     */
    @get:Rule val rule = createComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * Set before show() to choose the starting layers, and updated by the screen's callback
     * afterwards.
     */
    private var layers = MapLayers()
    private var alerts = AlertSettings()

    // A spot in Los Angeles (the first LADOT camera of assets/cameras.json).
    private val sunset = -118.30905 to 34.09810

    /**
     * Each override is null by default; the compass is always reported unavailable and the ahead
     * view gets a default AheadUi, so sensors do not affect the map's rotation or the readings the
     * tests see.
     */
    private fun show(center: Pair<Double, Double>? = null, zoom: Double? = null, traffic: TrafficState? = null) {
        rule.setContent {
            // Seeded from the fields once: changing layers after show() does not reach the screen
            // that is already showing.
            var l by remember { mutableStateOf(layers) }
            var t by remember { mutableStateOf<GoTarget?>(null) }
            var a by remember { mutableStateOf(alerts) }
            MapScreen(
                l, { l = it; layers = it }, System.currentTimeMillis(), t, { t = it }, a, { a = it; alerts = it }, {},
                null, {}, {}, 0, initialCenter = center, initialZoom = zoom, trafficOverride = traffic,
                compassOverride = CompassReading(CompassStatus.UNAVAILABLE), aheadUiOverride = AheadUi(),
            )
        }
    }

    @Test fun layersAreHandedOnToBeSaved() {
        show()
        rule.onNodeWithContentDescription("Layers").performClick()
        rule.onNodeWithText(CamGroup.RED_LIGHT.label).performClick()
        // Red-light cameras are shown by default, so one tap on their row in the Layers sheet
        // turns them off.
        assertFalse(layers.redLight)
        // The new layers must survive the encode and decode that saving goes through.
        assertEquals(layers, MapLayers.decode(layers.encode()))
    }

    @Test fun followMyLocationShowsTheLiveFix() {
        // Fine location is granted and the GPS provider enabled before showing, so the Follow
        // button can start updates without asking.
        shadowOf(ctx as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = ctx.getSystemService(LocationManager::class.java)
        shadowOf(lm).setLocationEnabled(true)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        show()
        rule.onNodeWithContentDescription(FollowBtn.OFF.description).performClick()
        rule.waitForIdle()
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = sunset.second; longitude = sunset.first; accuracy = 8f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        rule.waitForIdle()
        // The button goes from OFF to ACTIVE only once a fix has arrived.
        rule.onNodeWithContentDescription(FollowBtn.ACTIVE.description).assertExists()
        rule.onNodeWithContentDescription("Location: Live GPS", substring = true).assertExists()
        rule.onNodeWithText("\u25cf you (live GPS)").assertExists()
    }

    @Test fun trafficListIsNearestFirst() {
        Online.setForTest(OnlinePrefs(traffic = true))
        // Both reports share one longitude; the map is centred at 34.05, so "near" at 34.06 is
        // 0.01 degrees away and "far" at 34.6 is 0.55.
        fun item(id: String, lat: Double) = TrafficItem(id, TrafficKind.CRASH, TrafficSource.CHP, "Crash $id", "Loc $id", "", lat, -118.25)
        try {
            show(-118.25 to 34.05, 12.0, TrafficState(listOf(item("far", 34.6), item("near", 34.06))))
            rule.onNodeWithText("TRAFFIC · 2 reports").performClick()
            // The order on screen is compared through the top edge of each row in root
            // coordinates.
            val near = rule.onNodeWithText("Crash · Crash near").fetchSemanticsNode().boundsInRoot.top
            val far = rule.onNodeWithText("Crash · Crash far").fetchSemanticsNode().boundsInRoot.top
            assertTrue(near < far)
        } finally {
            Online.setForTest(OnlinePrefs())
        }
    }

    /**
     * Counts matches without failing, so it can be polled in waitUntil.
     */
    private fun has(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    // A tap on the map is a tap only once the double-tap timeout has passed: the clock is moved past it.
    private fun tapMap(x: Float? = null, y: Float? = null) {
        rule.onNodeWithContentDescription("Offline map", substring = true).performTouchInput {
            // Coordinates are local to the map node; with no arguments the tap lands on its
            // centre.
            click(Offset(x ?: center.x, y ?: center.y))
        }
        rule.mainClock.advanceTimeBy(500)
    }

    @Test fun tappingAPinOpensItsDetail() {
        show(sunset, 16.0)
        tapMap()
        rule.onNodeWithText("LADOT speed safety system 1-1").assertExists()
    }

    /** The Sunset camera's pin is [dy] px below the centre of the map: a tap there opens it. */
    private fun pinAt(dy: Float) {
        // Half the map's height is its centre, so dy is measured down from there; Close is tapped
        // next so the dialog does not block the following tap.
        tapMap(y = rule.onNodeWithContentDescription("Offline map", substring = true).fetchSemanticsNode().size.height / 2f + dy)
        rule.onNodeWithText("LADOT speed safety system 1-1").assertExists()
        rule.onNodeWithText("Close").performClick()
    }

    @Test fun dragPansAndPinchZoomsAboutTheFingers() {
        // At zoom 15 the Sunset camera starts exactly under the centre.
        show(sunset, 15.0)
        val map = rule.onNodeWithContentDescription("Offline map", substring = true)
        // Dragging 60 px down moves the content with the finger, so the pin ends up 60 px below
        // the centre.
        map.performTouchInput { down(center); moveBy(Offset(0f, 60f)); up() }
        pinAt(60f)
        // Two fingers spread from 80 to 160 px apart about the centre: zoom x2, the pin twice as far.
        map.performTouchInput {
            down(0, center - Offset(40f, 0f)); down(1, center + Offset(40f, 0f))
            updatePointerTo(0, center - Offset(80f, 0f)); updatePointerTo(1, center + Offset(80f, 0f)); move()
            up(0); up(1)
        }
        pinAt(120f)
    }

    @Test fun otherStatesSwitchOffersTheStateChipWhichShowsThatState() {
        Online.setForTest(OnlinePrefs(traffic = true))
        val mn = StateBoxes.MINNESOTA
        // The latitude is the midpoint in Mercator y, not in degrees, because that is where a view
        // fitted to the box puts its centre; longitude is linear in x, so a plain mean works
        // there.
        val lat = Mercator.lat((Mercator.y(mn.minLat) + Mercator.y(mn.maxLat)) / 2)
        val report = TrafficItem("mn", TrafficKind.CRASH, TrafficSource.CHP, "Crash mn", "Loc mn", "", lat, (mn.minLon + mn.maxLon) / 2)
        try {
            show(sunset, 12.0, TrafficState(listOf(report)))
            // No MN chip is offered while the Minnesota source is off.
            rule.onNodeWithText("MN").assertDoesNotExist()
            rule.onNodeWithContentDescription("Layers").performClick()
            rule.onNodeWithText("Minnesota · MnDOT", substring = true).performScrollTo().performClick()
            // The switch writes straight into Online.prefs.
            assertTrue(Online.prefs.value.minnesota)
            rule.onNodeWithText("Done").performClick()
            // The MN chip fits Minnesota on the map: its report is now under the centre.
            rule.onNodeWithText("MN").performClick()
            tapMap()
            rule.onNodeWithText("Crash · Crash mn").assertExists()
        } finally {
            Online.setForTest(OnlinePrefs())
        }
    }

    @Test fun scannerFeedsAskOnceThenOpenTheNearestFeedPage() {
        show(sunset, 15.0)
        rule.onNodeWithContentDescription("Nearby scanner feeds").performClick()
        rule.onNodeWithText(ScannerFeeds.NOTICE).assertExists()
        rule.onNodeWithText("I understand").performClick()
        // Accepting the notice is stored, which is why the second open below skips it.
        assertTrue(ScannerFeedPrefs.noticeAccepted(ctx))
        // ranked takes latitude first, while sunset holds longitude first, so the pair is swapped
        // here.
        val feed = ScannerFeeds.ranked(sunset.second, sunset.first).first().feed
        // The same name may appear more than once; the first node is taken.
        rule.onAllNodesWithText(feed.name)[0].performClick()
        val chooser = shadowOf(ctx as Application).nextStartedActivity
        // The app starts a chooser, and the actual VIEW intent is carried in its EXTRA_INTENT.
        val view = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_VIEW to feed.url, view.action to view.dataString)
        rule.onNodeWithText("Close").performClick()
        // Accepted once: the list opens straight away.
        rule.onNodeWithContentDescription("Nearby scanner feeds").performClick()
        rule.onNodeWithText("Third-party scanner links").assertDoesNotExist()
        rule.onNodeWithText("Radio stations").assertExists()
    }

    @Test fun detailPackIsImportedFromThePickerAndRemoved() {
        // A whole test pack and, below, the first of its two parts, written to cache files and
        // offered through file URIs.
        val whole = PackStoreTest().pack()
        fun file(name: String, b: ByteArray) = Uri.fromFile(java.io.File(ctx.cacheDir, name).apply { writeBytes(b) })
        fun pick(uri: Uri) {
            rule.onNodeWithText("Import…").performScrollTo().performClick()
            // The picker is launched for a result from the compose rule's host activity, so the
            // result is fed back by hand through the shadow.
            val activity = shadowOf((rule as AndroidComposeTestRule<*, *>).activity)
            val picker = activity.nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
            activity.receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        try {
            show(sunset, 15.0)
            rule.onNodeWithContentDescription("Layers").performClick()
            // One part of two: the dialog says what is missing, and the parts can be discarded.
            pick(file("p1.sgpp", PackStoreTest().parts(whole, 2)[0]))
            // Importing does not finish at once, so the text is polled for up to 10 seconds.
            rule.waitUntil(10_000) { has("Still missing: 2") }
            rule.onNodeWithText("Discard parts").performScrollTo().performClick()
            rule.waitUntil(10_000) { !has("Still missing") }
            pick(file("ca-detail.sgpk", whole))
            rule.waitUntil(10_000) { has("Installed: 1 tiles, built test") }
            rule.onNodeWithText("Remove").performScrollTo().performClick()
            rule.waitUntil(10_000) { has("Not installed") }
            assertFalse(PackStore.file(ctx).exists())
        } finally {
            // Removes the installed pack and any stored parts even after a failure, so the next
            // test starts with neither.
            PackStore.remove(ctx); PackStore.discardParts(ctx)
        }
    }

    @Test fun zoomButtonsAndShowAllOfCalifornia() {
        // The Sunset camera 40 px below the centre at zoom 15 (density 1).
        show(sunset.first to Mercator.lat(Mercator.y(sunset.second) - 40 / (256.0 * 32768)), 15.0)
        val size = rule.onNodeWithContentDescription("Offline map", substring = true).fetchSemanticsNode().size
        rule.onNodeWithContentDescription("Zoom in").performClick()
        // Zooming in by one level doubles the distance from the centre, from 40 to 80 px, and
        // zooming out brings it back to 40.
        pinAt(80f)
        rule.onNodeWithContentDescription("Zoom out").performClick()
        pinAt(40f)
        // All of California: the Los Angeles cameras share one spot, so a tap there offers them in a list.
        rule.onNodeWithContentDescription("Show all of California").performClick()
        // Builds the same overview the button shows, from the measured map size, so the camera's
        // screen position can be worked out.
        val all = Viewport.stateOverview(size.width.toFloat(), size.height.toFloat(), 1f)
        tapMap(all.toScreenX(Mercator.x(sunset.first)), all.toScreenY(Mercator.y(sunset.second)))
        rule.onNodeWithText("4 cameras here").assertExists()
        // Choosing one camera from the list replaces the list with that camera's detail.
        rule.onNodeWithText("LADOT speed safety system 1-1").performClick()
        rule.onNodeWithText("4 cameras here").assertDoesNotExist()
        rule.onNodeWithText("Alert here", substring = true).assertExists()
    }

    @Test fun liveCameraShowsTheFeedStillAndItsVideoError() {
        // The real Online setup, with its HTTP hosts answered by the FeedHosts stub server.
        Online.init(ctx)
        FeedHosts.start()
        val img = "https://cwwp2.dot.ca.gov/data/d7/cctv/image/i405/i405.png"
        val png = ByteArrayOutputStream().also { out ->
            ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB).apply {
                // Every pixel gets a colour that depends on its position, so the image has content
                // and is not blank.
                for (x in 0 until 40) for (y in 0 until 30) setRGB(x, y, x * 7919 + y * 104729)
            }, "png", out)
        }.toByteArray()
        try {
            FeedHosts.put(Urls.cctvDistrict(7), """{"data":[{"cctv":{"inService":"true","location":{"district":"7",
                "locationName":"I-405 : Sepulveda Pass","nearbyPlace":"Los Angeles","route":"I-405","direction":"North"},
                "imageData":{"streamingVideoURL":"https://wzmedia.dot.ca.gov/D7/N405.stream/playlist.m3u8",
                "static":{"currentImageURL":"$img","currentImageUpdateFrequency":"2"}}}}]}""")
            // The image is served as a PNG, with a time a minute in the past passed along with it.
            FeedHosts.put(img, png, "image/png", System.currentTimeMillis() - 60_000)
            // Loads the camera list from the stubbed district feed before the map is shown, so the
            // camera is already known when the screen first draws.
            Online.camList!!.refresh(Online.client)
            layers = MapLayers(caltrans = true)
            // Centred on the I-405 camera at zoom 16, so the centre tap below opens it.
            show(-118.47420 to 34.10950, 16.0)
            tapMap()
            rule.waitUntil(10_000) { has("Caltrans CCTV · image") }
            rule.onNodeWithContentDescription("Live camera image: I-405 : Sepulveda Pass").assertExists()
            // Refreshed at the camera's cadence (every 2 min: each 15 s) while shown.
            rule.mainClock.advanceTimeBy(15_000)
            // Two requests mean the first load plus one refresh after the 15 s step.
            rule.waitUntil(10_000) { FeedHosts.requests.count { it.path.endsWith("i405.png") } == 2 }
            // The HLS stream in ExoPlayer: the host has no such stream, and the player says so in plain words.
            rule.onNodeWithText("Video").performClick()
            rule.waitUntil(10_000) { has("The video stream isn't available right now") }
            rule.onNodeWithText("Close").performClick()
            // Closing the video leaves neither the player nor its Still control.
            rule.onNodeWithText("Still").assertDoesNotExist()
            // With live camera views off, the camera's detail offers no live view.
            Online.update { it.copy(liveCams = false) }
            tapMap()
            // The detail still opens, but without the live view.
            rule.onNodeWithText("Close").assertExists()
            rule.onNodeWithText("Live view").assertDoesNotExist()
        } finally {
            FeedHosts.stop()
        }
    }
}
