/*
 * Checks the Go-to search of OfflineLocator over the bundled data: typed coordinates and geo:
 * links, road intersections, addresses, gazetteer places and streets. Each search returns a
 * GoResult that is Found with ranked targets, NotFound with a message, or BadCoordinates. found
 * and notFound assert the kind and hand back the targets or the message, so each test only checks
 * titles, precision, positions and wording. Any detail pack is removed before each test, so only
 * the bundled data answers.
 */
package com.dalrono.signal.map

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// Go-to search over the bundled basemap, address index and gazetteer, without a detail pack.
// The parts run alone on the plain Application; the app tests start SignalApp.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OfflineLocatorTest {
    private val ctx = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var loc: OfflineLocator

    @Before
    fun setUp() {
        // A pack left by another test would change what the search finds, so it is removed before
        // the locator is built.
        PackStore.remove(ctx)
        loc = MapAssets.locator(ctx)
    }

    private fun found(q: String): List<GoTarget> {
        val r = loc.search(q)
        // The failure message shows the query and the whole result.
        assertTrue("$q -> $r", r is GoResult.Found)
        return (r as GoResult.Found).targets
    }

    private fun notFound(q: String): String {
        val r = loc.search(q)
        assertTrue("$q -> $r", r is GoResult.NotFound)
        return (r as GoResult.NotFound).message
    }

    @Test
    fun coordinates() {
        val t = found("34.0522, -118.2437").single()
        assertEquals(Precision.COORDINATES, t.precision)
        assertEquals(-118.2437, t.lon, 1e-9)
        // 134 is beyond latitude's ±90 and 200 beyond longitude's ±180, so the input is recognised
        // as coordinates but rejected.
        assertTrue(loc.search("134.05, 200.1") is GoResult.BadCoordinates)
        // A geo: link with a placeholder 0,0 and the place in its q parameter goes to the place.
        assertEquals(34.0522, found("geo:0,0?q=34.0522,-118.2437(City Hall)").single().lat, 1e-9)
    }

    @Test
    fun notInCaliforniaAndZipOnly() {
        assertTrue(notFound("Austin, TX").contains("is in Texas"))
        assertTrue(notFound("Reno, Nevada").contains("Nevada"))
        assertTrue(notFound("90028").contains("ZIP"))
        // A query with only commas and spaces has no text left and gets the help message.
        assertTrue(notFound(", ,").startsWith("Type coordinates"))
    }

    @Test
    fun intersectionOfBasemapRoads() {
        val t = found("Sunset Blvd & Vermont Ave").single()
        assertEquals(Precision.INTERSECTION, t.precision)
        assertEquals("Sunset Boulevard & Vermont Avenue", t.title)
        assertEquals(34.0955, t.lat, 0.001)
        assertEquals(-118.2917, t.lon, 0.001)
        // The subtitle names a nearby place from the gazetteer.
        assertEquals("near Silver Lake", t.subtitle)
        assertEquals(Precision.INTERSECTION, found("I-405 and I-10").single().precision)
        // Roads that never meet, and a road that isn't there.
        assertTrue(notFound("Market St & Sunset Blvd").contains("don't cross"))
        // The unknown road is quoted back as typed.
        assertTrue(notFound("Sunset Blvd & Nowhere Rd").contains("\"Nowhere Rd\""))
    }

    @Test
    fun addressesExactAndNearby() {
        val t = found("6925 Hollywood Blvd, Los Angeles").single()
        assertEquals(Precision.ADDRESS, t.precision)
        assertEquals("6925 Hollywood Boulevard", t.title)
        assertEquals(34.10205, t.lat, 1e-6)
        // Typed without the direction, the stored "North Vermont Avenue" is still found.
        assertEquals("2800 North Vermont Avenue", found("2800 Vermont Ave").single().title)
        val near = found("6930 Hollywood Blvd")
        // Nearby results are ordered by how far the house number is from 6930: 6925 is 5 away,
        // 7000 is 70 and 6801 is 129.
        assertEquals(listOf("6925 Hollywood Boulevard", "7000 Hollywood Boulevard", "6801 Hollywood Boulevard"), near.map { it.title })
        assertTrue(near.all { it.precision == Precision.NEARBY_ADDRESS })
        assertTrue(notFound("12 Hollywood Blvd").contains("isn't in the offline address data"))
        assertTrue(notFound("5 Main St").contains("only searchable in Los Angeles"))
    }

    @Test
    fun placesFromTheGazetteer() {
        val t = found("Hollywood").first()
        assertEquals(Precision.PLACE, t.precision)
        assertEquals("district of Los Angeles · Los Angeles", t.subtitle)
        // A district is opened at zoom 13.
        assertEquals(13.0, t.zoom!!, 0.0)
        assertEquals("Los Angeles", found("LA").first().title)
        // A misspelling is matched and labelled as such.
        val typo = found("Pasedena").first()
        assertEquals("Pasadena", typo.title)
        assertTrue(typo.subtitle.endsWith("closest spelling"))
        // The city clue puts the matching Mission first.
        assertEquals("Mission District", found("Mission, San Francisco").first().title)
        // Decoded straight from the asset, without the locator, to test nearestCity on its own.
        assertEquals("Lake Tahoe", Gazetteer.decode(ctx.assets.open("gazetteer_ca.bin").readBytes())
            .nearestCity(39.1, -120.0, 25.0, setOf(8))!!.name)
    }

    @Test
    fun streetsFromBasemapLines() {
        val t = found("Wilshire Blvd")
        assertEquals(Precision.STREET, t.first().precision)
        assertEquals("Wilshire Boulevard", t.first().title)
        // A street gets no single point; its subtitle names a place it is shown near.
        assertTrue(t.first().subtitle.startsWith("major road · shown near "))
        assertTrue(found("US 101").any { it.title == "US 101" })
        assertTrue(notFound("Zzyzx Rd").contains("isn't a place or street"))
    }
}
