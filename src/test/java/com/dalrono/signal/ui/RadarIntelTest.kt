/*
 * Composes RadarScreen and IntelScreen on their own with one Wi-Fi device, cafe. The radar test
 * checks the status lines, the compass badge and that clicking a row selects it. The Intel test
 * checks that each chip reaches its own action, in click order.
 */
package com.dalrono.signal.ui

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.dalrono.signal.data.DeviceEntity
import com.dalrono.signal.intel.IntelSnapshot
import com.dalrono.signal.scan.Decision
import com.dalrono.signal.scan.DeviceView
import com.dalrono.signal.scan.IntelPrefs
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, qualifiers = "w480dp-h1400dp")
class RadarIntelTest {
    @get:Rule val compose = createComposeRule()

    private val now = 10_000_000L
    /**
     * Cafe was last seen at now, at -50 dBm on 2437 MHz, channel 6.
     */
    private val cafe = DeviceView(
        DeviceEntity("w1", "WIFI", "aa:bb:cc:00:00:01", "cafe", "", "", "", false, now, now, 1, -50, -50, 2437, 6),
        Decision.NONE,
    )

    @Test
    fun radarShowsStatusFilterAndCompassAndOpensARow() {
        val picked = mutableListOf<DeviceView>()
        compose.setContent {
            // sweepDeg pins the sweep at 0 degrees, and onSelect records every row the screen
            // hands back.
            RadarScreen(listOf(cafe), now, "LIVE · status", onSelect = { picked += it }, sweepDeg = 0f)
        }
        compose.onNodeWithText("LIVE · status").assertExists()
        // The one device passes the default filter, hence "1 of 1".
        compose.onNodeWithText("Showing 1 of 1 · All signals").assertExists()
        // Robolectric's sensor manager has no sensors, so the badge says so instead of a heading.
        compose.onNodeWithText("no compass").assertExists()
        // Radar rows are labelled with a "● " prefix before the device name.
        compose.onNodeWithText("● cafe").performClick()
        assertEquals(listOf(cafe), picked)
    }

    @Test
    fun intelChipsReachTheirActions() {
        val calls = mutableListOf<String>()
        compose.setContent {
            IntelScreen(
                listOf(cafe), IntelSnapshot(), IntelPrefs(), now,
                IntelActions(
                    onDebrief = { calls += "debrief" },
                    onBaseline = { calls += "baseline $it" },
                    onRaw = { calls += "raw $it" },
                    onClear = { calls += "clear" },
                ),
            )
        }
        compose.onNodeWithText("Debrief").performClick()
        compose.onNodeWithText("Learn places").performClick()
        compose.onNodeWithText("Raw addresses in debrief").performClick()
        compose.onNodeWithText("Clear baseline").performClick()
        // With the default IntelPrefs, Learn places hands back false and Raw addresses hands back
        // true. The list order also shows that no chip fires a second action.
        assertEquals(listOf("debrief", "baseline false", "raw true", "clear"), calls)
    }
}
