/*
 * Checks when FollowCore calls a tracker "following". walk feeds three timed fixes, all with the
 * same devices, to observe, then evaluates at the last time with default prefs and B:SAFE marked
 * safe. A tracker seen at three spread-out spots counts as following only if those sightings also
 * cover enough time.
 */
package com.dalrono.signal.intel

import com.dalrono.signal.data.DeviceEntity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class FollowCoreTest {
    /**
     * A BLE DeviceEntity whose tracker field carries the kind string; its other fields are fixed.
     */
    private fun tag(key: String, tracker: String) =
        DeviceEntity(key, "BLE", key.drop(2), "", "", "", "U", true, 0, 0, 1, -70, -70, tracker = tracker)

    /** Three sightings ~600 m apart, [stepMs] apart in time. */
    private fun walk(stepMs: Long, vararg seen: DeviceEntity): FollowSnapshot {
        val core = FollowCore()
        val t0 = 1_000_000_000L
        // Each step moves 0.0054° of latitude, about 600 m, and the fix time equals now.
        // Evaluation happens at the time of the third sighting.
        for (i in 0..2) {
            val now = t0 + i * stepMs
            core.observe(now, Fix(34.0 + i * 0.0054, -118.0, 20f, now), seen.toList())
        }
        return core.evaluate(t0 + 2 * stepMs, FollowPrefs(), setOf("B:SAFE"))
    }

    @Test fun trackerAtThreeSpreadPlacesOverTenMinutesIsFollowing() {
        // With 5-minute steps the three sightings span 10 minutes.
        val s = walk(5 * 60_000L, tag("B:TILE", "Tile"), tag("B:SAFE", "Tile"),
            tag("B:NEAR", "Apple Find My (offline finding, AirTag-style) · near owner"))
        assertEquals(listOf("B:TILE"), s.following.map { it.key })
        assertEquals("Tile", s.following[0].kind)
        assertEquals(3, s.following[0].spots.size)
        // Marked safe and near-owner trails are tracked but never flagged.
        assertFalse(s.tracks.getValue("B:SAFE").following)
        assertTrue(s.tracks.getValue("B:NEAR").counted.isEmpty())
    }

    @Test fun spreadWithoutEnoughTimeIsNotFollowing() {
        // One-minute steps span only 2 minutes, so all three spots are kept but nothing is
        // flagged.
        val s = walk(60_000L, tag("B:TILE", "Tile"))
        assertTrue(s.following.isEmpty())
        assertEquals(3, s.tracks.getValue("B:TILE").spots.size)
    }
}
