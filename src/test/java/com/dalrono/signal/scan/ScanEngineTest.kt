package com.dalrono.signal.scan

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import com.dalrono.signal.SignalApp
import com.dalrono.signal.data.RuleEntity
import com.dalrono.signal.intel.Fix
import com.dalrono.signal.ui.ViewFilter
import com.dalrono.signal.ui.waitFor
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToneGenerator

/** ScanEngine as SignalApp creates it: rules, follow detection, intel, user marks and the log. */
@RunWith(RobolectricTestRunner::class)
class ScanEngineTest {
    private val app = ApplicationProvider.getApplicationContext<SignalApp>()
    private val e get() = app.engine
    private val nm get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private var ts = 1L

    init {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.BLUETOOTH_CONNECT)
    }

    private fun wifi(mac: String, ssid: String, rssi: Int = -60) = WifiObs(mac, ssid, rssi, 2412, "[ESS]", ts++)

    @Test fun watchRuleAlertsOncePerCooldownAndMuteSilencesIt() = runBlocking {
        e.addRule(RuleEntity(type = "SSID_CONTAINS", value = "ibr900", action = "WATCH", label = "van")).join()
        waitFor("rule") { e.rules.value.size == 1 }
        val seen = { e.onWifiResults(listOf(wifi("00:30:44:AA:BB:CC", "IBR900-x1")), true) }
        seen(); seen()
        assertEquals(1, e.health.value.alertsFired)
        val n = nm.allNotifications.single()
        assertEquals("Watch match", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Wi-Fi IBR900-x1 -60 dBm · van", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(28, ShadowToneGenerator.getPlayedTones().last().type())
        // The cooldown is read on each observation; 0 lets every match alert.
        e.settings.cooldownSec = 0
        seen()
        assertEquals(2, e.health.value.alertsFired)

        e.updateRule(e.rules.value.single().copy(action = "MUTE")).join()
        waitFor("mute") { e.rules.value.single().action == "MUTE" }
        seen()
        assertEquals(2, e.health.value.alertsFired)
        e.deleteRule(e.rules.value.single()).join()
        waitFor("delete") { e.rules.value.isEmpty() }
    }

    @Test fun trackerAtThreePlacesRaisesTheFollowNotification() {
        // Ticks 5 min apart, ending now; the tracker is heard just before each.
        val t = System.currentTimeMillis()
        for (i in 0..2) {
            e.onBle(BleObs("D4:11:22:33:44:55", "", -70, -1, "0xFEED", "Tile"))
            val now = t - (2 - i) * 300_000L
            e.followTickForTest(now, Fix(34.0 + i * 0.0054, -118.0, 15f, now))
        }
        // Trackers seeded from the shared database may follow too, so only this one is checked.
        assertTrue("B:D41122334455" in e.followState.value.following.map { it.key })
        // Such a seeded Tile posts the same text, so the first one is read.
        val n = nm.allNotifications.filter { it.channelId == ScanEngine.CH_TRACKER }
            .first { it.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("Tile heard at 3 places over 10 min") }
        assertEquals("Possible tracker following you", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
    }

    @Test fun intelTickLearnsOnePlaceAndClustersCoTravellers() = runBlocking {
        // One window per round; the baseline the engine loads at start may land between rounds and
        // reset the count, so rounds go on until the pair has its 3 shared windows.
        waitFor("cluster") {
            e.onWifiResults((1..4).map { wifi("00:1A:2B:3C:4D:0$it", "ap$it") }, true)
            e.onBle(BleObs("DA:00:00:00:00:01", "", -55, -1, "", ""))
            e.onBle(BleObs("DA:00:00:00:00:02", "", -56, -1, "", ""))
            runBlocking { e.intelTickForTest() }
            e.intelState.value.clusters.any { "B:DA0000000001" in it.members }
        }
        val s = e.intelState.value
        assertEquals(1, s.placesCount)
        // Rows seeded from the shared database may join, so only this test's pair is checked.
        val c = s.clusters.single { "B:DA0000000001" in it.members }
        assertTrue(c.members.containsAll(listOf("B:DA0000000001", "B:DA0000000002")))
        assertTrue(c.id, c.id.matches(Regex("[0-9a-f]{8}")))
        assertTrue(e.db.intel().places().any { it.anchors.split(' ').contains("W:001A2B3C4D01") })
    }

    @Test fun marksPersistHistoryIsKeptAndClearLogEmptiesTheLog() = runBlocking {
        val k = "B:C40000000009"
        e.onBle(BleObs("C4:00:00:00:00:09", "Buds", -50, 0x0075, "", ""))
        e.setNickname(k, "  Car keys  ").join()
        waitFor("nickname") { e.devices.value.any { it.d.key == k && it.nickname == "Car keys" } }
        e.setFollow(setOf(k)); e.setMine(k, true); e.setFollowSafe(k, true)
        e.setViewFilter(ViewFilter().toggleBle()); e.setSafeMode(true)
        val s = Settings(app)
        assertEquals(listOf(setOf(k), setOf(k), setOf(k)), listOf(s.follow, s.mine, s.followSafe))
        assertEquals(ViewFilter(ble = false), ViewFilter.decode(s.viewFilter))
        assertTrue(s.safeMode && e.scanAlerts.value.safeMode)
        e.flushForTest()
        assertEquals(listOf(-50), e.history(k, 0).first().map { it.rssi })
        assertEquals(1, e.recentHistory.value.getValue(k).size)
        e.setNickname(k, "   ").join()
        waitFor("nickname cleared") { k !in e.nicknames.value }
        e.clearLog().join()
        waitFor("log cleared") { e.devices.value.isEmpty() }
        assertTrue(e.db.devices().all().none { it.key == k })
    }
}
