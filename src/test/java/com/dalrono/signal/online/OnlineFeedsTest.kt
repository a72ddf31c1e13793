/*
 * Drives Online's preferences, HTTP client, traffic refresh, camera list store, live-still session
 * and key stores against FeedHosts, a local stub that serves registered bodies and records the
 * host, path and headers of each request. setUp starts the stub and installs FakeAndroidKeyStore
 * before Online.init, so the key stores can open under Robolectric. It then clears traffic's
 * cache. Online is one shared instance, so each test sets the switches it needs through
 * Online.update and counts FeedHosts.requests to prove what was sent and what never left.
 */
package com.dalrono.signal.online

import android.app.Application
import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.dalrono.signal.map.OnlineSwitches
import com.dalrono.signal.map.OnlineSwitchesRefresh
import com.dalrono.signal.map.oregonCamStillRequest
import com.dalrono.signal.stubs.FakeAndroidKeyStore
import com.dalrono.signal.stubs.FeedHosts
import java.io.File
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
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
import org.robolectric.annotation.Config

/** The online feeds through Online and its clients as the app makes them, against stubs/FeedHosts. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OnlineFeedsTest {
    @get:Rule val compose = createComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * Taken once per test; Last-Modified times and lane-closure epochs are set relative to it.
     */
    private val now = System.currentTimeMillis()
    /**
     * A 204-byte body, four fixed leading bytes then 200 zeros, which the live-still session
     * accepts as a picture.
     */
    private val image = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47) + ByteArray(200)

    @Before fun setUp() {
        FeedHosts.start()
        FakeAndroidKeyStore.install()
        Online.init(ctx) // as SignalApp.onCreate does
        Online.traffic.clear()
    }

    @After fun tearDown() = FeedHosts.stop()

    private fun paths(host: String) = FeedHosts.requests.filter { it.host == host }.map { it.path }

    @Test fun switchesAreSavedAndGateEveryRequest() {
        compose.setContent {
            val p by Online.prefs.collectAsState()
            // Each toggle passes Online.update a function giving the new prefs, which are then
            // saved.
            Column { OnlineSwitches(p, { n -> Online.update { n } }, Online.camList) } // as in About's card
        }
        // Traffic is off by default: a refresh asks nothing.
        FeedHosts.put("https://media.chp.ca.gov/sa_xml/sa.xml", "<State/>", "text/xml")
        // District 3 with traffic off: no request is made at all.
        Online.traffic.refresh(listOf(3), false)
        assertTrue(FeedHosts.requests.isEmpty())
        compose.onNodeWithText("Traffic layer").performClick()
        compose.waitForIdle()
        // The change reaches the online SharedPreferences at once, under prefs, in the form
        // encode() gives.
        assertEquals(Online.prefs.value.encode(), ctx.getSharedPreferences("online", 0).getString("prefs", null))
        assertTrue(Online.prefs.value.allows(Purpose.TRAFFIC_CHP))
        // The CHP feed isn't per district: an empty district list still fetches it once.
        Online.traffic.refresh(emptyList(), false)
        assertEquals(listOf("/sa_xml/sa.xml"), paths("media.chp.ca.gov"))
        // The master switch off: OFF before anything is sent.
        compose.onNodeWithText("Online features").performClick()
        compose.waitForIdle()
        // With the master switch off the client fails with OFF and the count stays at the single
        // CHP request.
        assertEquals(NetError.OFF, (Online.client.fetch(Urls.cctvDistrict(4), Purpose.CAMERA_LIST) as NetResult.Fail).error)
        assertEquals(1, FeedHosts.requests.size)
    }

    @Test fun cameraListRefreshIsCachedAndResolves() {
        FeedHosts.put(Urls.cctvDistrict(4), """{"data":[{"cctv":{"inService":"true","location":{"district":"4",
            "locationName":"I-80 : Bay Bridge","nearbyPlace":"Oakland","route":"I-80","direction":"West"},
            "imageData":{"streamingVideoURL":"https://wzmedia.dot.ca.gov/D4/W80.stream/playlist.m3u8",
            "static":{"currentImageURL":"https://cwwp2.dot.ca.gov/data/d4/cctv/image/tv101/tv101.jpg",
            "currentImageUpdateFrequency":"2"}}}}]}""")
        val refreshing = mutableStateOf<String?>(null)
        val result = mutableStateOf<String?>(null)
        // runBlocking waits for the whole refresh, so the counts below are final.
        runBlocking { OnlineSwitchesRefresh(Online.camList!!, refreshing, result).invoke(this) }
        // All 12 districts are asked; only district 4 has a body, and the others are listed as
        // failed, D1 first.
        assertEquals(12, FeedHosts.requests.size)
        assertTrue(result.value!!, result.value!!.startsWith("Refreshed 1 of 12 districts. Failed: D1: Not found"))
        // Each district's list is cached under a two-digit file name.
        assertTrue(File(ctx.filesDir, "online/cctvStatusD04.json").exists())
        // A restart reads the cached list; a bundled camera resolves to the fresh one.
        val store = CamListStore(File(ctx.filesDir, "online")).apply { load() }
        // The bundled entry has a lower-case name, W for West and no image URL, yet resolves to
        // the fresh entry's URL and update frequency of 2.
        val fresh = store.resolve(LiveCamInfo(4, "i-80 : bay bridge", "", "I-80", "W", null, null, null, true))
        assertEquals("https://cwwp2.dot.ca.gov/data/d4/cctv/image/tv101/tv101.jpg", fresh.imageUrl)
        assertEquals(2, fresh.updateMin)
    }

    @Test fun liveStillUsesConditionalGetAndChecksTheImage() {
        val url = "https://cwwp2.dot.ca.gov/data/d4/cctv/image/tv101/tv101.jpg"
        FeedHosts.put(url, image, "image/png", lastModifiedMs = now - 60_000)
        val s = LiveImageSession(Online.client, LiveCamInfo(4, "Cam", "", "I-80", "W", url, null, 2, true))
        assertArrayEquals(image, s.refreshOnce().image)
        val second = s.refreshOnce()
        // The second fetch sends If-Modified-Since, and the session returns the same picture with
        // no error.
        assertNotNull(FeedHosts.requests.last().headers["If-modified-since"])
        assertArrayEquals(image, second.image)
        assertNull(second.error)
        // A newer body that isn't an image: bad data, the last picture stays.
        FeedHosts.put(url, """{"error":"camera offline"}""" + " ".repeat(200), "image/jpeg", lastModifiedMs = now)
        val bad = s.refreshOnce()
        assertEquals(NetError.BAD_DATA, bad.error!!.error)
        assertArrayEquals(image, bad.image)
    }

    @Test fun trafficRefreshReadsChpAndCaltransAndCaches() {
        Online.update { it.copy(traffic = true) }
        FeedHosts.put("https://media.chp.ca.gov/sa_xml/sa.xml", """<State><Center ID="GGCC"><Dispatch ID="OAKD">
            <Log ID="0001"><LogTime>"Dec 16 2026  1:05PM"</LogTime><LogType>"1183-Trfc Collision-Unkn Inj"</LogType>
            <Location>"I80 W / Ashby Ave"</Location><LocationDesc>"I80 W at Ashby"</LocationDesc><Area>"Oakland"</Area>
            <LATLON>"37850000:122300000"</LATLON></Log></Dispatch></Center></State>""", "text/xml")
        // The closure runs from an hour ago to an hour ahead, so it is current when refreshed.
        FeedHosts.put(Urls.laneClosures(3), """{"data":[{"lcs":{"index":"1","location":{"travelFlowDirection":"North",
            "begin":{"beginDistrict":"3","beginRoute":"I-5","beginLocationName":"Elk Grove","beginLatitude":"38.4",
            "beginLongitude":"-121.4"},"end":{"endLocationName":"Florin"}},"closure":{"closureTimestamp":{
            "closureStartEpoch":"${now / 1000 - 3600}","closureEndEpoch":"${now / 1000 + 3600}"},"facility":"Mainline",
            "typeOfClosure":"Lane","lanesClosed":"2","totalExistingLanes":"4"}}}]}""")
        FeedHosts.put(Urls.chainControls(3), """{"data":[{"cc":{"index":"7","inService":"true","location":{"district":"3",
            "route":"US-50","direction":"East","locationName":"Kyburz","latitude":"38.77","longitude":"-120.3"},
            "statusData":{"status":"R-2","statusDescription":"Chains required"}}}]}""")
        val st = Online.traffic.refresh(listOf(3), false)
        val titles = st.items.map { it.source to it.title }
        // The CHP title is the log type without its quotes and leading number code; the closure
        // reads facility then lanesClosed of totalExistingLanes; the chain item reads its status.
        assertEquals(listOf(TrafficSource.CHP to "Trfc Collision-Unkn Inj", TrafficSource.LANES to "Mainline · 2 of 4 lanes",
            TrafficSource.CHAINS to "Chain control R-2"), titles)
        assertEquals(TrafficKind.CRASH, st.items[0].kind)
        // The second LATLON number, 122300000, divided by 1e6 and negated gives -122.3.
        assertEquals(-122.3, st.items[0].lon!!, 1e-9)
        // Message signs are off by default: never asked for.
        assertEquals(3, FeedHosts.requests.size)
        assertNull(st.status[TrafficSource.SIGNS])
        // Within the minimum ages the next refresh serves the cache without asking.
        assertEquals(st.items, Online.traffic.refresh(listOf(3), false).items)
        // No new request, so the same items came from the cache.
        assertEquals(3, FeedHosts.requests.size)
    }

    @Test fun anotherStateLoadsOnlyWhileShown() {
        // CHP is off, so the Washington feed makes the only request in this test.
        Online.update { it.copy(traffic = true, chp = false, waWz = true) }
        FeedHosts.put("https://wzdx.wsdot.wa.gov/api/v4/WorkZoneFeed", """{"feed_info":{"update_date":"2026-12-16T10:00:00Z"},
            "features":[{"id":"wa-1","properties":{"core_details":{"event_type":"work-zone","road_names":["I-90"],
            "description":"Bridge deck repair"},"start_date":"2026-01-01T00:00:00Z","vehicle_impact":"some-lanes-closed"},
            "geometry":{"coordinates":[[-121.4,47.4],[-121.3,47.41]]}}]}""")
        // With no view the Washington feed is skipped and its status says why.
        val away = Online.traffic.refresh(emptyList(), false, view = null)
        assertEquals("Pan the map to Washington to load.", away.status[TrafficSource.WA_WZ]!!.note)
        assertTrue(paths("wzdx.wsdot.wa.gov").isEmpty())
        val shown = Online.traffic.refresh(emptyList(), false, view = StateBoxes.WASHINGTON)
        val item = shown.items.single()
        // The title joins the event type and the vehicle impact, both made readable.
        assertEquals("Work zone · Some lanes closed" to "I-90", item.title to item.location)
        assertEquals(1, shown.status[TrafficSource.WA_WZ]!!.count)
        assertEquals("application/json", FeedHosts.requests.single().headers["Accept"])
        // Eastern New York between Long Island and the upstate views (Dutchess County) loads New York too.
        Online.update { it.copy(newYork = true) }
        // A view in eastern New York brings in the New York feeds, which report a missing key.
        assertEquals(NetError.KEY_MISSING_NY.text, Online.traffic.refresh(emptyList(), false, GeoBox(41.6, 41.7, -73.7, -73.6))
            .status[TrafficSource.NY_EVENTS]!!.error)
    }

    @Test fun stateCameraStillIsGatedAndFetched() {
        val url = Urls.tripcheckImage("https://tripcheck.com/RoadCams/cams/I5_Salem.jpg")!!
        FeedHosts.put(url, image, "image/jpeg")
        // With traffic and Oregon off the request fails with OFF before anything is sent.
        val off = runBlocking { oregonCamStillRequest(url, Purpose.OREGON_CAM_IMAGE) }
        assertEquals(NetError.OFF, (off as NetResult.Fail).error)
        assertTrue(FeedHosts.requests.isEmpty())
        Online.update { it.copy(traffic = true, oregon = true) }
        val ok = runBlocking { oregonCamStillRequest(url, Purpose.OREGON_CAM_IMAGE) }
        assertArrayEquals(image, (ok as NetResult.Ok).body)
        // tripcheckImage moves the camera URL onto the www host, keeping its path.
        assertEquals("/RoadCams/cams/I5_Salem.jpg", paths("www.tripcheck.com").single())
    }

    @Test fun developerKeyIsSavedClearedAndReachesTheRequest() {
        val key = "odot-key-0123456789abcdef"
        // A value in the wrong form is refused; surrounding whitespace is trimmed on save.
        assertTrue(Online.oregonKey.save("not a key!") is SaveResult.Invalid)
        assertEquals(SaveResult.Saved, Online.oregonKey.save(" $key\n"))
        assertEquals(KeyStatus(true, key.length, version = 1), Online.oregonKey.status.value)
        val stored = ctx.getSharedPreferences("secure_keys", 0).getString("odot_tripcheck", null)!!
        // Decoding as ISO-8859-1 maps each stored byte to one character, so the key would show up
        // as a substring if it were stored as is.
        assertFalse(String(Base64.getDecoder().decode(stored), Charsets.ISO_8859_1).contains(key))
        Online.init(ctx) // a restart reads it back from the key store
        Online.oregonKey.load()
        assertTrue(Online.oregonKey.status.value.saved)
        // From here the stub requires this key from the Oregon API host.
        FeedHosts.addKey("api.odot.state.or.us", key)
        FeedHosts.put("https://api.odot.state.or.us/tripcheck/Incidents", """{"incidents":{"incident":[{"incident-id":"42",
            "headline":"Crash on I-5","location":{"route-id":"I-5","start-location":{"start-lat":"44.9","start-long":"-123.0"}}}]}}""")
        Online.update { it.copy(traffic = true, chp = false, oregon = true, orCams = false) }
        val st = Online.traffic.refresh(emptyList(), false, StateBoxes.OREGON)
        assertEquals(listOf("odot:inc:42" to TrafficKind.CRASH), st.items.map { it.id to it.kind })
        // The key travels in the subscription-key header.
        assertEquals(key, FeedHosts.requests.first().headers["Ocp-apim-subscription-key"])
        Online.oregonKey.clear()
        assertFalse(Online.oregonKey.status.value.saved)
        Online.traffic.clear()
        val sent = FeedHosts.requests.size
        assertEquals(NetError.KEY_MISSING.text, Online.traffic.refresh(emptyList(), false, StateBoxes.OREGON)
            .status[TrafficSource.OR_INCIDENTS]!!.error)
        // Without a key the source reports KEY_MISSING and the request count does not grow.
        assertEquals(sent, FeedHosts.requests.size)
    }

    @Test fun rejectedKeyIsNotSentAgainAndA429PausesTheHost() {
        Online.update { it.copy(traffic = true, chp = false, connecticut = true, ctCams = false, newYork = true) }
        Online.ctKey.save("ct-key-rejected-0000")
        Online.nyKey.save("ny-key-accepted-0000")
        FeedHosts.addKey("511ny.org", "ny-key-accepted-0000")
        // A limit of 0 makes New York's host rate-limit from the first request.
        FeedHosts.limit("511ny.org", 0)
        val view = GeoBox(40.9, 42.0, -74.0, -72.0)
        repeat(2) {
            val st = Online.traffic.refresh(emptyList(), false, view)
            assertEquals(NetError.KEY_REJECTED_CT.text, st.status[TrafficSource.CT_EVENTS]!!.error)
            assertEquals(NetError.RATE_LIMITED.text, st.status[TrafficSource.NY_EVENTS]!!.error)
            assertEquals(NetError.RATE_LIMITED.text, st.status[TrafficSource.NY_CAMS]!!.error)
            // Both rounds show the same two requests, so the second round sent none: the CT key
            // stays rejected and the New York host stays paused, for its camera source too.
            assertEquals(listOf("ctroads.org", "511ny.org"), FeedHosts.requests.map { it.host })
            Online.traffic.clear() // forgets the attempt times; the rejected key and the pause stay
        }
        Online.ctKey.save("ct-key-accepted-0000")
        FeedHosts.addKey("ctroads.org", "ct-key-accepted-0000")
        FeedHosts.put("https://ctroads.org/api/getevents?format=json", "[]")
        assertNull(Online.traffic.refresh(emptyList(), false, view).status[TrafficSource.CT_EVENTS]!!.error)
        // The Connecticut key goes in the query string.
        assertEquals("/api/getevents?format=json&key=ct-key-accepted-0000", FeedHosts.requests.last().path)
    }
}
