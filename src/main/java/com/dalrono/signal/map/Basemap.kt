package com.dalrono.signal.map

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * The bundled California basemap (assets/basemap_ca.bin): lines (roads, coast), place labels and
 * named areas, decoded to Mercator world coordinates.
 *
 * Format (little-endian):
 *   magic "SGBM" | version u8 (=1)
 *   lineCount u32, then per line:
 *     kind u8 (MapKind road or COAST) | lod u8 (as [MapLine.lod]) | name | points
 *   placeCount u32, then per place:
 *     kind u8 (MapKind.PLACE_*) | name | lonE5 i32 | latE5 i32
 *   areaCount u32, then per area:
 *     kind u8 (MapKind.AREA_*) | name | ringCount u16 | ringCount x points
 *   name = byteLen u16 + UTF-8 (empty for unnamed lines; several names are joined by "; ",
 *          highway refs are written "I 5", "US 101", "CA 1")
 *   points = pointCount u32 + pointCount x (lonE5 i32, latE5 i32), degrees x 100000
 * The blob must be consumed exactly.
 */
class Basemap(val lines: List<MapLine>, val places: List<MapPlace>, val areas: List<MapArea>) {
    companion object {
        fun decode(bytes: ByteArray): Basemap {
            val buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            val magic = ByteArray(4)
            buf.get(magic)
            require(String(magic, Charsets.US_ASCII) == "SGBM" && buf.get() == 1.toByte()) { "not a basemap v1" }
            fun name(): String = ByteArray(buf.short.toInt() and 0xFFFF).also { buf.get(it) }.toString(Charsets.UTF_8)
            fun points(): DoubleArray {
                val p = DoubleArray(buf.int * 2)
                for (i in p.indices step 2) {
                    p[i] = Mercator.x(buf.int / 100_000.0)
                    p[i + 1] = Mercator.y(buf.int / 100_000.0)
                }
                return p
            }
            val lines = List(buf.int) {
                val kind = buf.get().toInt()
                val lod = buf.get().toInt()
                val name = name()
                val pts = points()
                MapLine(kind, name, pts, boxOf(listOf(pts)), lod)
            }
            val places = List(buf.int) {
                val kind = buf.get().toInt()
                val name = name()
                val lon = buf.int / 100_000.0
                val lat = buf.int / 100_000.0
                MapPlace(kind, name, lon, lat)
            }
            val areas = List(buf.int) {
                val kind = buf.get().toInt()
                val name = name()
                val rings = List(buf.short.toInt() and 0xFFFF) { points() }
                MapArea(kind, name, rings, boxOf(rings))
            }
            check(!buf.hasRemaining()) { "trailing bytes in basemap" }
            return Basemap(lines, places, areas)
        }

        private fun boxOf(rings: List<DoubleArray>): WorldBox {
            var x0 = 9.0; var y0 = 9.0; var x1 = -9.0; var y1 = -9.0
            for (r in rings) for (i in 0 until r.size - 1 step 2) {
                x0 = minOf(x0, r[i]); x1 = maxOf(x1, r[i])
                y0 = minOf(y0, r[i + 1]); y1 = maxOf(y1, r[i + 1])
            }
            return WorldBox(x0, y0, x1, y1)
        }
    }
}
