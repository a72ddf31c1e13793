/*
 * Checks the export paths on two fixed DeviceViews: a BLE tracker, and a Wi-Fi access point whose
 * name holds a comma and quotes. Exporter.shareFile must write CSV or JSON under files/exports and
 * share it through a chooser with a FileProvider URI. In safe mode, the debriefs must not show the
 * devices' addresses or names.
 */
package com.dalrono.signal.export

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.dalrono.signal.resetFileProviderCache
import com.dalrono.signal.data.DeviceEntity
import com.dalrono.signal.intel.IntelCore
import com.dalrono.signal.intel.IntelSnapshot
import com.dalrono.signal.scan.Decision
import com.dalrono.signal.scan.DeviceView
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ExporterTest {
    /**
     * A fixed now makes every device time a known offset from it.
     */
    private val now = 1_800_000_000_000L
    private val tile = DeviceView(DeviceEntity("B:C0FFEE001122", "BLE", "C0:FF:EE:00:11:22", "Tile Mate", "", "",
        "U", false, now - 60_000, now - 1_000, 4, -61, -55, serviceUuids = "0xFEED", tracker = "Tile"), Decision.NONE, "keys")
    /**
     * The quotes and comma in the name test CSV quoting.
     */
    private val ap = DeviceView(DeviceEntity("W:003044ABCDEF", "WIFI", "00:30:44:AB:CD:EF", "Van, \"5G\"",
        "CradlePoint, Inc", "003044", "F", false, now - 60_000, now - 2_000, 2, -70, -66, 5180, 36, "WPA2"), Decision.NONE)

    @Test fun csvAndJsonAreWrittenUnderExportsAndSharedThroughTheFileProvider() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Clears the FileProvider cache so the URI is built from this test's application.
        resetFileProviderCache()
        for (json in listOf(false, true)) {
            Exporter.shareFile(app, listOf(tile, ap), asJson = json)
            val chooser = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            @Suppress("DEPRECATION")
            val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            @Suppress("DEPRECATION")
            val uri = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
            assertEquals("com.dalrono.signal.files", uri.authority)
            // The URI's last path segment is the file's name under files/exports, so the file is
            // read straight from disk.
            val f = File(File(app.filesDir, "exports"), uri.lastPathSegment!!)
            val body = f.readText()
            if (json) {
                val o = JSONObject(body)
                assertEquals(2, o.getInt("count"))
                // Index 1 is the access point; its frequency of 5180 must appear as the 5 GHz
                // band.
                assertEquals("5 GHz", o.getJSONArray("devices").getJSONObject(1).getString("band"))
            } else {
                assertEquals("text/csv", share.type)
                // The third line is the access point's row. Fields holding a comma are quoted, and
                // quotes inside a field are doubled.
                assertTrue(body.lines()[2], body.lines()[2].startsWith("WIFI,00:30:44:AB:CD:EF,\"Van, \"\"5G\"\"\",\"CradlePoint, Inc\",003044,Fleet / Cellular,"))
            }
        }
    }

    @Test fun debriefsRedactAddressesAndNamesInSafeMode() {
        val ai = AiDebrief.build(listOf(tile, ap), IntelSnapshot(now), now, Exporter.buildId(), safe = true, rawAddresses = false)
        // In safe mode the tracker appears under its tag in place of its address and name.
        assertTrue(ai.contains(AiDebrief.tagOf(tile.d.key)))
        assertTrue(ai.contains("DETECTED (1)"))
        assertFalse(ai.contains("C0:FF:EE") || ai.contains("Tile Mate"))
        val text = Exporter.debrief(listOf(tile, ap), now, safe = true)
        assertFalse(text.contains("C0:FF:EE:00:11:22") || text.contains("Tile Mate"))
        // cluster evidence names its keys in short form; only raw addresses keep them
        val core = IntelCore()
        // Two copies of the tracker differ only in key. Three ticks a minute apart, with both
        // present, place them together in 3 of 3 windows.
        val pair = listOf(tile.d, tile.d.copy(key = "B:0A0B0C0D7C90"))
        for (i in 0 until 3) core.tick(now + i * 60_000L, pair, null) { true }
        for (raw in listOf(false, true)) {
            val ev = AiDebrief.build(listOf(tile, ap), IntelSnapshot(now, clusters = core.clusters()), now,
                Exporter.buildId(), safe = true, rawAddresses = raw).lines().single { "evidence:" in it && "together" in it }
            // With raw addresses, each key keeps its type prefix and last four hex digits; without
            // them, each becomes "id".
            assertEquals((if (raw) "B:…7C90 + B:…1122" else "id + id") + ": together in 3/3 windows (100%)",
                ev.substringAfter("evidence: "))
        }
    }
}
