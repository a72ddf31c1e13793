/*
 * Tests IntelCore learning a place from the Wi-Fi access points seen there and grouping devices
 * that are seen together into clusters. A second test loads a stored place and its sightings and
 * checks which known devices it reports missing.
 */
package com.dalrono.signal.intel

import com.dalrono.signal.data.DeviceEntity
import com.dalrono.signal.data.PlaceEntity
import com.dalrono.signal.data.SightingEntity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class IntelCoreTest {
    /**
     * Keys starting with W: become WIFI, all others BLE, and the key without its two-character
     * prefix fills the third field.
     */
    private fun dev(key: String, rssi: Int = -60) = DeviceEntity(
        key, if (key.startsWith("W:")) "WIFI" else "BLE", key.drop(2), "", "", "", "U",
        false, 0, 0, 1, rssi, rssi,
    )

    private val aps = listOf("W:A1", "W:A2", "W:A3", "W:A4").map { dev(it) }

    @Test fun wifiPlaceRematchesAndCoTravellersFormAnIdentifiedCluster() {
        val core = IntelCore()
        val seen = aps + dev("B:T1") + dev("B:T2")
        // Three ticks one minute apart see the same four APs and two BLE devices, and the
        // predicate picks the BLE ones. The result is one place and one cluster of B:T1 and B:T2,
        // with an 8-hex-digit id, seen at one place.
        for (i in 0 until 3) core.tick(1_000_000L + i * 60_000L, seen, null) { it.radio == "BLE" }
        assertEquals(1, core.places.size)
        val c = core.clusters().single()
        assertEquals(listOf("B:T1", "B:T2"), c.members)
        assertTrue(c.id, c.id.matches(Regex("[0-9a-f]{8}")))
        assertEquals(1, c.places)
    }

    @Test fun learnedPlaceReportsOnlyMissingAccessPoints() {
        val core = IntelCore()
        val t0 = 10 * 86_400_000L
        // t0 is ten days in ms. The place's AP keys equal those in aps, so a tick an hour later
        // matches it as place 1.
        val place = PlaceEntity(1, "", "W:A1 W:A2 W:A3 W:A4", t0, t0, 3, 0, t0, t0)
        core.load(listOf(place), listOf(
            SightingEntity("W:GONE", 1, t0, t0, 9, -50, -450),
            SightingEntity("B:GONE", 1, t0, t0, 9, -50, -450),
        ), emptyList())
        val now = t0 + 3_600_000L
        core.tick(now, aps, null) { false }
        assertEquals(1L, core.currentPlaceId)
        // Six minutes later the status counts as learned and lists only the absent AP W:GONE.
        // B:GONE is absent as well but is not listed.
        val st = core.placeStatus(now + 6 * 60_000L, aps, false)
        assertTrue(st.learned)
        assertEquals(listOf("W:GONE"), st.missing)
    }
}
