package com.dalrono.signal.map

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile
import java.util.zip.Inflater
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * Reader for the EzRadar California detail pack: the street + address layer,
 * consumed as data (searchable places, street lines).
 *
 * Format (little-endian):
 *   magic "SGPK" | version u8(=1) | headerLen u32 | headerJSON
 *     {kind:"california-detail", tileZoom, tiles:{indexOffset, count},
 *      names:{indexOffset, buckets}, fileBytes (= file length), built?, osmTimestamp?}
 *   | TILE SECTION @ header.tiles.indexOffset: tile index entries (tiles.count x 16):
 *       key u32 (= x<<16 | y) | blobOff u64 | blobLen u32
 *     blobs (each zlib deflate):
 *       string table: varint count, then varint-length-prefixed UTF-8 names
 *       lines: varint count, then per line:
 *         kind u8 | nameStrIdx varint | nPts varint
 *         | per point (dlon,dlat) varint-zigzag deltas in 1e-5 degrees,
 *           Mercator-projected on read
 *   | NAME SECTION @ header.names.indexOffset: hash directory (buckets x 12):
 *       bucketOff u64 | bucketLen u32 (0 = empty) -> deflate of UTF-8 text rows, one per
 *       line ('\n'), fields separated by tabs ('\t'); the first field tags the row:
 *       street rows  S key name cLon cLat w s e n place county
 *       address rows A key street number city lon lat
 *       (key = the direction-stripped StreetNorm name; coordinates in 1e-5 degrees)
 * Bucket of a key = fnv1a32(utf8 key) % buckets (unsigned remainder).
 *
 * Concurrency: ONE RandomAccessFile behind a lock (seek/read pairs would
 * race otherwise).
 */
class DetailPack private constructor(
    private val file: File,
    val header: JSONObject,
    private val tileIndex: LongArray,
    private val tileKeys: IntArray,        // sorted -> binarySearch
    private val tileLens: IntArray,
    private val nameOff: Long,
    val nBuckets: Int,
) : AutoCloseable {

    val tileZoom: Int = header.getInt("tileZoom")
    private val raf = RandomAccessFile(file, "r")
    private val lock = Any()

    /** One line from a tile blob, Mercator-projected. */
    class PackLine(
        val kind: Int,
        val name: String,
        val pts: DoubleArray,     // [x0,y0, x1,y1, ...] Mercator world coordinates
        val box: WorldBox,
    )

    class StreetRow(
        val key: String, val name: String, val lon: Double, val lat: Double,
        val box: WorldBox, val place: String, val county: String,
    )

    class AddrRow(
        val key: String,
        val street: String, val number: String, val city: String,
        val lon: Double, val lat: Double,
    )

    class Bucket(val streets: List<StreetRow>, val addrs: List<AddrRow>)

    val sizeBytes: Long get() = file.length()
    val tileCount: Int get() = tileKeys.size

    private fun read(off: Long, len: Int): ByteArray = synchronized(lock) {
        raf.seek(off)
        ByteArray(len).also { raf.readFully(it) }
    }

    private fun inflate(b: ByteArray): ByteArray {
        val inf = Inflater()
        inf.setInput(b)
        val out = ByteArrayOutputStream(b.size * 4)
        val buf = ByteArray(65536)
        try {
            while (!inf.finished()) {
                val n = inf.inflate(buf)
                if (n == 0 && (inf.needsInput() || inf.needsDictionary())) break  // truncated/empty
                out.write(buf, 0, n)
            }
        } finally { inf.end() }
        return out.toByteArray()
    }

    /** True if this tile has detail data. */
    fun hasTile(x: Int, y: Int): Boolean = tileKeys.binarySearch((x shl 16) or y) >= 0

    /** Polylines for one tile; null if the tile has no detail entry. */
    fun tile(x: Int, y: Int): List<PackLine>? {
        val i = tileKeys.binarySearch((x shl 16) or y)
        if (i < 0) return null
        val blob = inflate(read(tileIndex[i], tileLens[i]))
        val c = Ref.IntRef()
        val nStr = readVarint(blob, c).toInt()
        val strs = Array(nStr) {
            val n = readVarint(blob, c).toInt()
            String(blob, c.element, n, Charsets.UTF_8).also { c.element += n }
        }
        val nLines = readVarint(blob, c).toInt()
        val res = ArrayList<PackLine>(nLines)
        for (l in 0 until nLines) {
            val kind = blob[c.element++].toInt()
            val name = strs[readVarint(blob, c).toInt()]
            val nPts = readVarint(blob, c).toInt()
            val pts = DoubleArray(nPts * 2)
            var lon = 0L; var lat = 0L
            var minx = 9.0; var miny = 9.0; var maxx = -9.0; var maxy = -9.0
            for (p in 0 until nPts) {
                lon += readZigZag(blob, c); lat += readZigZag(blob, c)
                val px = Mercator.x(lon / 1e5); val py = Mercator.y(lat / 1e5)
                val o = p * 2; pts[o] = px; pts[o + 1] = py
                if (px < minx) minx = px; if (px > maxx) maxx = px
                if (py < miny) miny = py; if (py > maxy) maxy = py
            }
            res += PackLine(kind, name, pts, WorldBox(minx, miny, maxx, maxy))
        }
        return res
    }

    private fun readVarint(b: ByteArray, c: Ref.IntRef): Long {
        var v = 0L; var sh = 0
        while (true) {
            val by = b[c.element++].toLong() and 0xFF
            v = v or ((by and 0x7F) shl sh)
            sh += 7
            if (by < 0x80) return v
        }
    }

    private fun readZigZag(b: ByteArray, c: Ref.IntRef): Long {
        val v = readVarint(b, c)
        return (v ushr 1) xor -(v and 1)
    }

    /** All rows filed under one key (street OR address). Empty => unknown/empty bucket. */
    fun lookup(key: String): Bucket {
        if (key.isEmpty() || nBuckets == 0) return Bucket(emptyList(), emptyList())
        val b = Integer.remainderUnsigned(fnv1a(key), nBuckets)
        val e = read(nameOff + b.toLong() * 12L, 12)
        val off = le64(e, 0); val len = le32(e, 8)
        if (len == 0) return Bucket(emptyList(), emptyList())
        val txt = String(inflate(read(off, len)), Charsets.UTF_8)
        val st = ArrayList<StreetRow>(); val ad = ArrayList<AddrRow>()
        for (line in txt.split('\n')) {
            if (line.length < 3) continue
            val f = line.split('\t')
            if (f[1] != key) continue           // bucket holds other keys too
            when (f[0]) {
                "S" -> if (f.size >= 11) st += StreetRow(
                    f[1], f[2], f[3].toLong() / 1e5, f[4].toLong() / 1e5,
                    WorldBox.ofLonLat(f[5].toLong() / 1e5, f[6].toLong() / 1e5,
                                      f[7].toLong() / 1e5, f[8].toLong() / 1e5),
                    f[9], f[10],
                )
                "A" -> if (f.size >= 7) ad += AddrRow(
                    f[1], f[2], f[3], f[4], f[5].toLong() / 1e5, f[6].toLong() / 1e5,
                )
            }
        }
        return Bucket(st, ad)
    }

    /** Tiles at [tileZoom] covering a world box, capped at [max]. */
    fun tilesFor(b: WorldBox, max: Int = 64): List<Pair<Int, Int>> {
        val scale = 1 shl tileZoom
        val x0 = (b.x0 * scale).toInt().coerceIn(0, scale - 1)
        val x1 = (b.x1 * scale).toInt().coerceIn(0, scale - 1)
        val y0 = (b.y0 * scale).toInt().coerceIn(0, scale - 1)
        val y1 = (b.y1 * scale).toInt().coerceIn(0, scale - 1)
        val out = ArrayList<Pair<Int, Int>>()
        for (x in x0..x1) for (y in y0..y1) {
            if (hasTile(x, y)) out += x to y
            if (out.size >= max) return out
        }
        return out
    }

    override fun close() { runCatching { raf.close() } }

    companion object {
        const val MAGIC = "SGPK"
        const val FILE_NAME = "ca-detail.sgpk"

        private fun le32(b: ByteArray, o: Int): Int =
            ((b[o].toInt() and 0xFF)) or ((b[o + 1].toInt() and 0xFF) shl 8) or
            ((b[o + 2].toInt() and 0xFF) shl 16) or ((b[o + 3].toInt() and 0xFF) shl 24)

        private fun le64(b: ByteArray, o: Int): Long =
            (le32(b, o).toLong() and 0xFFFFFFFFL) or (le32(b, o + 4).toLong() shl 32)

        /** FNV-1a 32 in signed 32-bit space. */
        fun fnv1a(s: String): Int {
            var h = -2128831035
            for (byte in s.toByteArray(Charsets.UTF_8)) {
                h = h xor (byte.toInt() and 0xFF)
                h *= 0x01000193
            }
            return h
        }

        fun open(f: File): DetailPack {
            require(f.length() > 16) { "File is too small to be an EzRadar detail pack." }
            RandomAccessFile(f, "r").use { r ->
                val head = ByteArray(9); r.readFully(head)
                require(String(head, 0, 4, Charsets.US_ASCII) == MAGIC) {
                    "Not an EzRadar detail pack (wrong file type)."
                }
                require(head[4] == 1.toByte()) { "Detail pack version ${head[4]} isn't supported by this EzRadar version." }
                val hlen = le32(head, 5)
                require(hlen in 2..1_000_000) { "Damaged detail pack header." }
                val hb = ByteArray(hlen); r.readFully(hb)
                val header = JSONObject(String(hb, Charsets.UTF_8))
                require(header.optString("kind") == "california-detail") {
                    "This pack isn't the California detail pack."
                }
                val tiles = header.getJSONObject("tiles")
                val names = header.getJSONObject("names")
                val indexEnd = tiles.getLong("indexOffset") + tiles.getInt("count") * 16L
                require(indexEnd <= f.length() &&
                        header.getLong("fileBytes") == f.length()) {
                    "Detail pack is incomplete (expected ${header.getLong("fileBytes")} bytes, " +
                    "got ${f.length()}). Copy the whole file again."
                }
                val n = tiles.getInt("count")
                val idx = ByteArray(n * 16)
                r.seek(tiles.getLong("indexOffset")); r.readFully(idx)
                val keys = IntArray(n); val offs = LongArray(n); val lens = IntArray(n)
                for (i in 0 until n) {
                    val o = i * 16
                    keys[i] = le32(idx, o); offs[i] = le64(idx, o + 4); lens[i] = le32(idx, o + 12)
                }
                // Keys must be strictly ascending so binarySearch stays correct.
                for (i in 1 until n) require(keys[i] > keys[i - 1]) { "Damaged detail pack tile index." }
                return DetailPack(f, header, offs, keys, lens,
                    names.getLong("indexOffset"), names.getInt("buckets"))
            }
        }
    }
}
