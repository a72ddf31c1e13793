package com.dalrono.signal.map

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.dalrono.signal.alerts.AlertSettings
import com.dalrono.signal.online.Online
import com.dalrono.signal.online.OnlinePrefs
import com.dalrono.signal.online.TrafficItem
import com.dalrono.signal.online.TrafficKind
import com.dalrono.signal.online.TrafficSource
import com.dalrono.signal.online.TrafficState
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

/** The Map tab as MainActivity shows it, on the bundled offline data. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w400dp-h800dp")
class MapScreenTest {
    @get:Rule val rule = createComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private var layers = MapLayers()
    private var alerts = AlertSettings()

    // A spot in Los Angeles (the first LADOT camera of assets/cameras.json).
    private val sunset = -118.30905 to 34.09810

    private fun show(center: Pair<Double, Double>? = null, zoom: Double? = null, traffic: TrafficState? = null) {
        rule.setContent {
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
        assertFalse(layers.redLight)
        assertEquals(layers, MapLayers.decode(layers.encode()))
    }

    @Test fun followMyLocationShowsTheLiveFix() {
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
        rule.onNodeWithContentDescription(FollowBtn.ACTIVE.description).assertExists()
        rule.onNodeWithContentDescription("Location: Live GPS", substring = true).assertExists()
        rule.onNodeWithText("\u25cf you (live GPS)").assertExists()
    }

    @Test fun trafficListIsNearestFirst() {
        Online.setForTest(OnlinePrefs(traffic = true))
        fun item(id: String, lat: Double) = TrafficItem(id, TrafficKind.CRASH, TrafficSource.CHP, "Crash $id", "Loc $id", "", lat, -118.25)
        try {
            show(-118.25 to 34.05, 12.0, TrafficState(listOf(item("far", 34.6), item("near", 34.06))))
            rule.onNodeWithText("TRAFFIC · 2 reports").performClick()
            val near = rule.onNodeWithText("Crash · Crash near").fetchSemanticsNode().boundsInRoot.top
            val far = rule.onNodeWithText("Crash · Crash far").fetchSemanticsNode().boundsInRoot.top
            assertTrue(near < far)
        } finally {
            Online.setForTest(OnlinePrefs())
        }
    }
}
