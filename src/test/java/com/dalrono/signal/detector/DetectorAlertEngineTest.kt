/*
 * Checks DetectorAlertEngine by feeding it alert tables and ticks at explicit millisecond times.
 * onTable returns a value only when a table should sound. The engine's notice records which alerts
 * are active, when they began, when an empty table clears them after a grace, and when silence
 * makes the link stale.
 */
package com.dalrono.signal.detector

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DetectorAlertEngineTest {
    /**
     * Builds a front alert with strength 100 and no priority flag; the frequency defaults to 24150
     * and is null for the cases without one.
     */
    private fun a(band: RadarBand, mhz: Int? = 24150) = DetectorAlert(band, mhz, Direction.FRONT, 100, priority = false)

    @Test
    fun soundsOnlyForNewBandsAndNoMoreThanOnceIn5s() {
        val e = DetectorAlertEngine()
        assertNotNull(e.onTable(listOf(a(RadarBand.K)), 10_000))
        assertNull(e.onTable(listOf(a(RadarBand.K)), 11_000))                          // same band: silent
        assertNull(e.onTable(listOf(a(RadarBand.K), a(RadarBand.KA, 34700)), 12_000))  // new band, inside 5 s: silent
        assertEquals(listOf(RadarBand.K, RadarBand.KA), e.notice.alerts.map { it.band })
        // since keeps the time of the first sound, 10_000, while later rows join the notice.
        assertEquals(10_000, e.notice.since)
        assertNotNull(e.onTable(listOf(a(RadarBand.LASER, null)), 15_000))             // new band after 5 s
        assertNull(e.onTable(listOf(a(RadarBand.UNKNOWN, null)), 16_000))              // no band, no frequency: dropped
        assertTrue(e.notice.active)
    }

    @Test
    fun emptyTablesClearAfterTheGraceAndSilenceGoesStale() {
        val e = DetectorAlertEngine()
        e.onTable(listOf(a(RadarBand.KA, 34700)), 10_000)
        e.onTable(emptyList(), 12_500)
        assertTrue(e.notice.active)
        // The empty table at 12_500 comes 2.5 s after the last alert and keeps the notice; the one
        // at 13_000 comes 3 s after and clears it.
        e.onTable(emptyList(), 13_000)
        assertFalse(e.notice.active)
        assertNotNull(e.onTable(listOf(a(RadarBand.KA, 34700)), 16_000))               // same band sounds again once cleared

        // 24_000 is 8 s after the table at 16_000, and the notice is still active; 1 ms later it
        // is cleared and marked stale.
        e.onTick(24_000)
        assertTrue(e.notice.active)
        e.onTick(24_001)
        assertFalse(e.notice.active); assertTrue(e.notice.stale)
        // onAlive lifts the stale mark, and the title falls back to a linked state with no alerts.
        e.onAlive(25_000)
        assertFalse(e.notice.stale)
        assertEquals("Detector linked · no alerts", e.notice.title)
    }
}
