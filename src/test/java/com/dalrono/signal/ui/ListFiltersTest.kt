/*
 * Composes FilterBar and ListScreen on their own, with four fixed devices and a fixed clock. The
 * tests check that each chip hands back the changed ViewFilter. They also check that the list
 * orders rows by signal strength and hides rows older than the recent window.
 */
package com.dalrono.signal.ui

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.dalrono.signal.data.DeviceEntity
import com.dalrono.signal.scan.Decision
import com.dalrono.signal.scan.DeviceView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, qualifiers = "w480dp-h1400dp")
class ListFiltersTest {
    @get:Rule val compose = createComposeRule()

    /**
     * The clock is fixed so ages are deterministic. For example, "old" was last heard 3,600,000
     * ms, one hour, before now.
     */
    private val now = 10_000_000L

    /**
     * Each device is built with seen passed as both first and last sighting, a count of 1, and the
     * same rssi twice. BLE devices keep freq and ch at 0.
     */
    private fun dev(key: String, radio: String, rssi: Int, seen: Long = now, freq: Int = 0, ch: Int = 0, name: String = key) =
        DeviceView(DeviceEntity(key, radio, key, name, "", "", "", false, seen, seen, 1, rssi, rssi, freq, ch), Decision.NONE)

    /**
     * The fixture gives two BLE devices (b1 and old), one 5 GHz device (5180 MHz, ch 36) and one
     * on ch 6. Those are the counts the chip labels show.
     */
    private val devices = listOf(
        dev("w1", "WIFI", -50, freq = 2437, ch = 6, name = "cafe"),
        dev("w2", "WIFI", -70, freq = 5180, ch = 36, name = "office"),
        dev("b1", "BLE", -60, name = "tag"),
        dev("old", "BLE", -40, seen = now - 3_600_000L, name = "gone"),
    )

    @Test
    fun filterChipsHandBackTheChangedFilter() {
        var got: ViewFilter? = null
        compose.setContent {
            // openDialog = true shows the chips at once, and the callback keeps only the latest
            // filter it was handed.
            FilterBar(devices, devices, devices.size, now, ViewFilter(), emptySet(), { got = it }, {}, openDialog = true)
        }
        compose.onNodeWithText("BLE (2)").performClick()
        assertEquals(ViewFilter(ble = false), got)
        compose.onNodeWithText("5 GHz (1)").performClick()
        // Only bands is checked because the rest of the filter is already covered by the other
        // assertions.
        assertEquals(setOf(WifiBand.B5), got!!.bands)
        // Channels of every band are offered while no band is picked.
        compose.onNodeWithText("ch 6 (1)").performClick()
        // The result equals ViewFilter(channel = 6) with no band set. Each change is built from
        // the filter passed in, which stays ViewFilter(), not from the previous click's result.
        assertEquals(ViewFilter(channel = 6), got)
    }

    @Test
    fun channelChipTogglesBackToAll() {
        var got: ViewFilter? = null
        compose.setContent {
            FilterBar(devices, devices, devices.size, now, ViewFilter(channel = 36), emptySet(), { got = it }, {}, openDialog = true)
        }
        compose.onNodeWithText("ch 36 (1)").performClick()
        // Clicking the selected channel sets channel to 0, which stands for all channels.
        assertEquals(0, got!!.channel)
    }

    @Test
    fun listSortsByRssiAndHidesOldRowsInTheLastFiveMinutes() {
        // The callback replaces ui, but the composable keeps the ui it was first given. So after
        // the toggle below, recentOnly is read from the handed-back copy.
        var ui = ListUi()
        compose.setContent {
            ListScreen(devices, now, "status", ui, { ui = it }, {}, {}, {}, {})
        }
        // Last 5 min is on by default, so the device heard an hour ago is not listed.
        compose.onNodeWithText("gone").assertDoesNotExist()
        // By RSSI, cafe (-50) comes before tag (-60) and office (-70). Their row tops must rise in
        // that order, so the sorted list equals the measured one.
        val order = listOf("cafe", "tag", "office").map {
            compose.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.top
        }
        assertEquals(order.sorted(), order)
        compose.onNodeWithText("Last 5 min").performClick()
        assertFalse(ui.recentOnly)
    }
}
