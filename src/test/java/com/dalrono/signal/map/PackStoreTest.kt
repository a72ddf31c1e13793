/*
 * Builds a one-tile detail pack in memory, writes it to the cache directory and drives PackStore
 * through it: whole import, part-by-part import with SHA-256 checks, tile loading, search, removal
 * and rejection of bad files. pack() lays out the SGPK bytes behind a JSON header whose offsets
 * count the header's own length. parts() slices those same bytes into SGPP parts, and file() turns
 * bytes into the file Uri that importAll takes. PackStore keeps its state, parts and note between
 * calls, so clean() removes any installed pack and pending parts before every test.
 */
package com.dalrono.signal.map

import android.app.Application
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.util.zip.Deflater
import kotlin.math.floor

// The California detail pack: import as one file or as SHA-256-checked parts, remove, discard
// parts, and read a tile, through PackStore as the map calls it, on the plain Application.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PackStoreTest {
    private val ctx = ApplicationProvider.getApplicationContext<Application>()

    // One street, North Cahuenga Boulevard, in one zoom-14 tile, with one address.
    private val lon0 = -118.33000; private val lat0 = 34.10000
    private val lon1 = -118.32900; private val lat1 = 34.10400
    /**
     * Column and row of the tile holding the first point: the projected value is scaled by 16384
     * (2^14, the tileZoom written into the header) and floored.
     */
    private val tx = floor(Mercator.x(lon0) * 16384).toInt()
    private val ty = floor(Mercator.y(lat0) * 16384).toInt()

    /**
     * Unsigned varint: seven bits per byte, low group first, high bit set on every byte but the
     * last, so 300 becomes 0xAC 0x02. A negative value skips the loop, so signed values go through
     * zz first.
     */
    private fun uv(o: ByteArrayOutputStream, v0: Long) {
        var v = v0
        while (v >= 0x80) { o.write(((v and 0x7F) or 0x80).toInt()); v = v ushr 7 }
        o.write(v.toInt())
    }
    /**
     * Zigzag keeps small magnitudes short: 100 becomes 200, and e5(lon0) = -11833000 becomes
     * 23665999.
     */
    private fun zz(o: ByteArrayOutputStream, v: Long) = uv(o, (v shl 1) xor (v shr 63))
    /**
     * Degrees to whole units of 1e-5 degree: -118.33 gives -11833000.
     */
    private fun e5(d: Double) = Math.round(d * 100000)
    /**
     * Relies on one deflate() call fitting into the input size plus 64 bytes, then trims the
     * buffer to the n bytes written.
     */
    private fun zlib(b: ByteArray): ByteArray = Deflater().run {
        setInput(b); finish()
        val out = ByteArray(b.size + 64); val n = deflate(out); end(); out.copyOf(n)
    }
    private fun le(n: Int, v: Long) = ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN)
        .apply { if (n == 4) putInt(v.toInt()) else putLong(v) }.array()

    /** Also imported through the Layers dialog by MapScreenTest. */
    fun pack(): ByteArray {
        val t = ByteArrayOutputStream()
        val name = "North Cahuenga Boulevard".toByteArray()
        uv(t, 1); uv(t, name.size.toLong()); t.write(name)
        uv(t, 1); t.write(6); uv(t, 0); uv(t, 2)
        // The first point is written as absolute e5 values and the second as a delta from it, 100
        // east and 400 north.
        zz(t, e5(lon0)); zz(t, e5(lat0)); zz(t, e5(lon1) - e5(lon0)); zz(t, e5(lat1) - e5(lat0))
        val tile = zlib(t.toByteArray())
        val rows = zlib(("S\tcahuenga boulevard\tNorth Cahuenga Boulevard\t${e5(lon0)}\t${e5(lat0)}\t" +
            "${e5(lon0)}\t${e5(lat0)}\t${e5(lon1)}\t${e5(lat1)}\tLos Angeles\tLos Angeles\n" +
            "A\tcahuenga boulevard\tNorth Cahuenga Boulevard\t1700\tLos Angeles\t${e5(lon1)}\t${e5(lat1)}\n").toByteArray())
        // The header holds offsets that count its own length, so it is rebuilt until its encoded
        // size equals the size assumed. Starting from 0, it takes at least two passes and settles
        // once the offset digits stop changing length.
        var hlen = 0
        while (true) {
            // Magic (4 bytes), version (1) and header length (4) make the 9 bytes before the
            // header; base is the first byte after it, where the tile index starts.
            val base = 9L + hlen
            // A tile index entry takes 16 bytes (4 key, 8 offset, 4 size) and a name bucket entry
            // 12 (8 offset, 4 size), matching the writes below, so fileBytes equals the final
            // array length.
            val header = JSONObject().put("kind", "california-detail").put("tileZoom", 14).put("built", "test")
                .put("tiles", JSONObject().put("indexOffset", base).put("count", 1))
                .put("names", JSONObject().put("indexOffset", base + 16 + tile.size).put("buckets", 1))
                .put("fileBytes", base + 16 + tile.size + 12 + rows.size).toString().toByteArray()
            if (header.size != hlen) { hlen = header.size; continue }
            val o = ByteArrayOutputStream()
            o.write("SGPK".toByteArray()); o.write(1); o.write(le(4, hlen.toLong())); o.write(header)
            // The key puts the column in the high 16 bits and the row in the low 16; at zoom 14
            // both stay below 16384.
            o.write(le(4, ((tx shl 16) or ty).toLong())); o.write(le(8, base + 16)); o.write(le(4, tile.size.toLong()))
            o.write(tile)
            o.write(le(8, base + 16 + tile.size + 12)); o.write(le(4, rows.size.toLong())); o.write(rows)
            return o.toByteArray()
        }
    }

    private fun sha(b: ByteArray) = PackParts.hex(MessageDigest.getInstance("SHA-256").digest(b))

    /** The pack cut into SGPP parts. */
    fun parts(whole: ByteArray, n: Int): List<ByteArray> {
        // Ceiling division: a 501-byte pack in 2 parts gives slices of 251 and 250 bytes, the last
        // one taking what is left.
        val size = (whole.size + n - 1) / n
        return (0 until n).map { i ->
            val off = i * size; val data = whole.copyOfRange(off, minOf(whole.size, off + size))
            // Each header gives the 1-based part number, the count, the whole pack's length and
            // digest, the offset, and the slice's own length and digest; the part is SGPP, version
            // 1, the little-endian header length, the header, then the slice.
            val h = PartHeader("ca-test", i + 1, n, whole.size.toLong(), sha(whole), off.toLong(),
                data.size.toLong(), sha(data)).toJson().put("kind", "california-detail-part").toString().toByteArray()
            "SGPP".toByteArray() + byteArrayOf(1) + le(4, h.size.toLong()) + h + data
        }
    }

    private fun file(name: String, b: ByteArray): Uri =
        Uri.fromFile(File(ctx.cacheDir, name).apply { writeBytes(b) })

    @Before fun clean() { PackStore.remove(ctx); PackStore.discardParts(ctx) }
    @After fun tearDown() { PackStore.remove(ctx) }

    @Test
    fun importWholePackReadTileAndRemove() {
        PackStore.importAll(ctx, listOf(file("ca-detail.sgpk", pack())))
        val st = PackStore.state.value
        assertTrue("$st", st is PackStore.State.Ready && st.tiles == 1 && st.built == "test")
        assertTrue(PackStore.file(ctx).exists())
        assertEquals(DetailPack.FILE_NAME, PackStore.file(ctx).name)

        // The map loads the tiles under the view, with their street labels.
        assertTrue(PackStore.load(WorldBox.ofLonLat(lon0 - 0.001, lat0 - 0.001, lon0 + 0.001, lat0 + 0.001)))
        val line = PackStore.tiles[tx to ty]!!.single()
        assertEquals("North Cahuenga Boulevard", line.name)
        // pts holds x, y pairs, so index 3 is the second point's y: the delta was added back and
        // projected.
        assertEquals(Mercator.y(lat1), line.pts[3], 1e-12)
        // The label shortens North and Boulevard to N and Blvd.
        assertEquals("N Cahuenga Blvd", PackStore.labels[tx to ty]!!.single().text)

        // Search now reaches statewide streets and addresses.
        val loc = MapAssets.locator(ctx)
        val addr = (loc.search("1700 N Cahuenga Blvd") as GoResult.Found).targets.single()
        assertEquals(Precision.ADDRESS, addr.precision)
        assertEquals(lat1, addr.lat, 1e-9)
        val street = (loc.search("Cahuenga Blvd") as GoResult.Found).targets.first()
        assertEquals(Precision.STREET, street.precision)
        assertEquals("Los Angeles", street.subtitle)

        PackStore.remove(ctx)
        assertEquals(PackStore.State.None, PackStore.state.value)
        assertFalse(PackStore.file(ctx).exists())
        assertNull(PackStore.ensure(ctx))
    }

    @Test
    fun partsAreCheckedJoinedAndDiscarded() {
        val whole = pack()
        val (p1, p2) = parts(whole, 2)
        PackStore.importAll(ctx, listOf(file("p1.sgpp", p1)))
        assertEquals(listOf(2), PackStore.parts.value!!.missing)
        assertTrue(PackStore.note.value!!.contains("Still missing: 2"))
        // Adding the same part twice is refused.
        PackStore.importAll(ctx, listOf(file("p1b.sgpp", p1)))
        assertTrue(PackStore.note.value!!.contains("already added"))
        PackStore.discardParts(ctx)
        assertNull(PackStore.parts.value)

        // A damaged part fails its own checksum.
        val bad = p2.copyOf().also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() }
        // Changing the last byte alters only the slice, so its digest no longer matches the one in
        // the unchanged header.
        PackStore.importAll(ctx, listOf(file("bad.sgpp", bad)))
        assertTrue(PackStore.note.value!!.contains("checksum mismatch"))

        // A part of a three-part cut whose work file is then lost: the next parts start over.
        PackStore.importAll(ctx, listOf(file("q1.sgpp", parts(whole, 3)[0])))
        // With the work file gone, the part from the three-part cut no longer counts, and the
        // two-part set that follows joins even when given in reverse order.
        File(ctx.filesDir, "packs/parts/assembling.bin").delete()
        PackStore.importAll(ctx, listOf(file("p2.sgpp", p2), file("p1.sgpp", p1)))
        assertTrue(PackStore.note.value!!.startsWith("All 2 parts added, checksum OK"))
        // The joined file matches the original pack byte for byte.
        assertEquals(whole.toList(), PackStore.file(ctx).readBytes().toList())
        assertTrue(PackStore.state.value is PackStore.State.Ready)
        assertNull(PackStore.parts.value)
    }

    @Test
    fun rejectsFilesThatAreNotPacks() {
        PackStore.importAll(ctx, listOf(file("notes.txt", "hello world".toByteArray())))
        assertTrue(PackStore.note.value!!.contains("isn't an EzRadar pack"))
        // A whole pack whose length doesn't match its header is not installed.
        PackStore.importAll(ctx, listOf(file("cut.sgpk", pack().let { it.copyOf(it.size - 5) })))
        // Cutting 5 bytes leaves the file short of fileBytes, so the state becomes an Error and no
        // pack file is kept.
        assertTrue(PackStore.state.value.let { it is PackStore.State.Error && it.message.contains("incomplete") })
        assertFalse(PackStore.file(ctx).exists())
    }
}
