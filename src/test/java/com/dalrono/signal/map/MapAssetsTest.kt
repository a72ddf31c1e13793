/*
 * Checks the bundled offline map data as MapAssets.load reads it: basemap lines, places and areas,
 * and the camera points grouped into layers and groups. Camera points are filtered by the
 * MapLayers toggles stored in Settings and clustered by ClusterIndex for a Viewport. That makes
 * the saved toggle string the only thing between a settings change and which groups reach the map.
 * Further tests cover merging clusters when zoomed out, ALPR counts and outlines by state, the
 * California coverage test, and the geo: URI handed to an external maps app.
 */
package com.dalrono.signal.map

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.dalrono.signal.scan.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// The bundled map assets as MapAssets loads them, on the plain Application.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MapAssetsTest {
    /**
     * Robolectric's plain Application, so only the assets and the classes under test take part,
     * not the app's own startup.
     */
    private val ctx = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun loadsBasemapAndCamerasClusteredPerLayerToggle() {
        // load returns a pair: the basemap first, then the camera set.
        val (base, cams) = MapAssets.load(ctx)
        // The street must both be named and have a bounding box in Mercator space that holds a
        // point on it; Mercator.x and Mercator.y take degrees of longitude and latitude.
        assertTrue(base.lines.any { it.name == "Sunset Boulevard" && it.box.contains(Mercator.x(-118.33), Mercator.y(34.0982)) })
        assertTrue(base.places.any { it.name == "Los Angeles" && it.kind == MapKind.PLACE_CITY })
        assertEquals("California", base.areas.single().name)
        // Labels carry the short form of the street name, unlike the full name stored on the line.
        assertTrue(BaseLabels.of(base).any { it.text == "Sunset Blvd" })
        // cameras.json sections plus the ALPR table.
        assertEquals(setOf("ladot", "speed", "redlight", "osm", "caltrans"), cams.layers.keys)
        assertEquals(3, cams.count(CamGroup.LADOT_LIVE))
        assertEquals(2, cams.count(CamGroup.LADOT_BUILD))
        assertEquals(5, cams.count(CamGroup.OSM_FLOCK))
        val cal = cams.points.first { it.group == CamGroup.CALTRANS }
        assertEquals(2, cal.live!!.updateMin)
        // A speed camera in another city is flagged derived, which tells it apart from the LADOT
        // points.
        assertTrue(cams.points.first { it.layer == CamLayer.SPEED_CITY && it.city == "San Francisco" }.derived)

        // The toggles as the map screen keeps them (prefs "signal", key "map_layers").
        val settings = Settings(ctx)
        // Reads the toggles back from Settings on every call, so a change written to
        // settings.mapLayers is seen by the next call with nothing else updated.
        fun clusters(): List<Cluster> {
            val layers = MapLayers.decode(settings.mapLayers)
            // A portrait 1080 by 1920 view at density 1, fitted to a box around central Los
            // Angeles.
            val vp = Viewport.fit(WorldBox.ofLonLat(-118.6, 33.9, -118.2, 34.2), 1080f, 1920f, 1f)
            return ClusterIndex(cams.points.filter(layers::shows)).clusters(vp)
        }
        // With nothing stored, the decoded defaults show LADOT live, LADOT under construction and
        // red-light cameras.
        assertEquals(setOf(CamGroup.LADOT_LIVE, CamGroup.LADOT_BUILD, CamGroup.RED_LIGHT), clusters().map { it.group }.toSet())
        settings.mapLayers = MapLayers(ladotLive = true, ladotBuild = false, osm = true, osmFlockOnly = true,
            caltrans = true, redLight = false).encode()
        val on = clusters()
        assertEquals(setOf(CamGroup.LADOT_LIVE, CamGroup.OSM_FLOCK, CamGroup.CALTRANS), on.map { it.group }.toSet())
        // OSM_FLOCK has five points in all but only two reach the clusters for this view, so
        // clusters(vp) can hold fewer members than the group.
        assertEquals(2, on.filter { it.group == CamGroup.OSM_FLOCK }.sumOf { it.members.size })
    }

    @Test
    fun clustersMergeZoomedOutAndSplitZoomedIn() {
        val cams = MapAssets.load(ctx).second.points.filter { it.layer == CamLayer.LADOT }
        val idx = ClusterIndex(cams)
        val la = WorldBox.ofLonLat(-118.45, 34.05, -118.25, 34.12)
        // Zoom 6 makes the cells so large that nearby cameras fall into the same one.
        val far = Viewport.fit(la, 100f, 100f, 1f, 2.0).copy(zoom = 6.0)
        assertEquals(3, idx.clusters(far).sumOf { it.members.size })
        // The two operating systems share a cell; the one under construction stays apart.
        assertEquals(2, idx.clusters(far).size)
        // At zoom 13 on a 2000 px square, each of the three LADOT cameras gets a cluster of its
        // own.
        val near = Viewport.fit(la, 2000f, 2000f, 1f).copy(zoom = 13.0)
        assertEquals(3, idx.clusters(near).size)
        val one = idx.clusters(near).first()
        // A tap right on a single-camera cluster within the 5 px radius resolves to its detail,
        // not to a list.
        assertTrue(Clusterer.resolve(idx.clusters(near), one.sx, one.sy, 5f, 13.0) is Clusterer.Tap.Detail)
    }

    @Test
    fun alprCountsByStateAndStateOutlines() {
        val cams = MapAssets.load(ctx).second
        // Each entry is a triple keyed by state code; its second and third values become the pair
        // compared below.
        val byState = alprByState(cams).associate { it.first to (it.second to it.third) }
        assertEquals(mapOf("CA" to (3 to 2), "NV" to (1 to 1), "OR" to (1 to 0), "TX" to (2 to 2)), byState)
        // Sorted by state name, not by code.
        assertEquals(listOf("CA", "NV", "OR", "TX"), alprByState(cams).map { it.first })
        val states = UsStates.load(ctx)
        assertEquals(listOf("AZ", "CA", "NV", "OR", "TX"), states.map { it.abbr })
        val nv = UsStates.box(ctx, "NV")!!
        // A point in Las Vegas lies inside Nevada's box, and one in Los Angeles lies outside it.
        assertTrue(nv.contains(Mercator.x(-115.14), Mercator.y(36.17)))
        assertFalse(nv.contains(Mercator.x(-118.24), Mercator.y(34.05)))
        // The coarse outline kept for CA has fewer points than the fine one from load, so the
        // coarse form is a simplified copy.
        assertTrue(UsStates.loaded().first { it.abbr == "CA" }.coarse.single().size < states.first { it.abbr == "CA" }.fine.single().size)
    }

    @Test
    fun coverageIsCaliforniaOnly() {
        // Latitude first, then longitude; these cases show that a point must lie on land in
        // California, not just inside a box around it.
        assertTrue(Coverage.contains(34.0522, -118.2437))
        assertTrue(Coverage.contains(40.5865, -122.3917)) // Redding
        assertFalse(Coverage.contains(36.1699, -115.1398)) // Las Vegas, inside the box
        assertFalse(Coverage.contains(33.9, -119.0)) // the ocean off Malibu
        assertFalse(Coverage.contains(32.5, -117.0)) // Tijuana
    }

    @Test
    fun lookUpInMapsAppSendsGeoIntent() {
        val uri = ExternalMaps.queryUri(" 1600 Amphitheatre Pkwy, Mountain View ")
        // The query is trimmed and percent-encoded, spaces as %20 and the comma as %2C, after the
        // geo:0,0 placeholder.
        assertEquals("geo:0,0?q=1600%20Amphitheatre%20Pkwy%2C%20Mountain%20View", uri)
        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        val sent = shadowOf(ctx).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, sent.action)
        assertEquals("geo", sent.data!!.scheme)
        // schemeSpecificPart comes back decoded, so the text after "q=" is the trimmed address
        // again.
        assertEquals("1600 Amphitheatre Pkwy, Mountain View", sent.data!!.schemeSpecificPart.substringAfter("q="))
    }
}
