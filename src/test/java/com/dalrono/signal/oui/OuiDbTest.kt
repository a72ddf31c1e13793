/*
 * Loads the bundled vendor registry through OuiDb and checks that lookup takes the longest
 * matching prefix, reads colon, dash or bare hex in either case, and tags some blocks with a
 * Category.
 */
package com.dalrono.signal.oui

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.dalrono.signal.scan.Category
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OuiDbTest {
    @Test fun longestPrefixWinsFromTheBundledRegistry() {
        val db = OuiDb(ApplicationProvider.getApplicationContext())
        // The nine-digit entry beats its six-digit block 70B3D5, which answers for 70B3D5000001
        // instead.
        assertEquals(OuiMatch("70B3D5719", "2M Technology", Category.UNKNOWN), db.lookup("70:b3:d5:71:9a:bc"))
        assertEquals(OuiMatch("208593B", "IOG Products LLC", Category.UNKNOWN), db.lookup("20-85-93-B1-00-01"))
        assertEquals("IEEE Registration Authority", db.lookup("70B3D5000001")!!.vendor)
        assertEquals(Category.FLEET, db.lookup("00:30:44:12:34:56")!!.category)
        assertEquals(Category.INFRA, db.lookup("74:83:C2:00:00:01")!!.category)
        assertEquals(Category.CONSUMER, db.lookup("60:8B:0E:00:00:01")!!.category)
        // The 0x02 bit of the first octet marks a locally administered address, which has no
        // registry entry; two octets are too short to match.
        assertNull(db.lookup("02:00:00:00:00:01"))
        assertNull(db.lookup("00:30"))
        assertTrue(OuiDb.isLocallyAdministered("02:00:00:00:00:01"))
        assertFalse(OuiDb.isLocallyAdministered("00:30:44:12:34:56"))
    }
}
