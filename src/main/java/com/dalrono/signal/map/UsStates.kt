package com.dalrono.signal.map

import android.content.Context
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.text.Charsets

/** Loads the bundled U.S. states map (assets/us_states.bin). Cached after first load. */
object UsStates {
    /**
     * Volatile so the unlocked read in load sees a list that another thread published.
     */
    @Volatile
    private var cache: List<UsStateShape>? = null

    /** Parse the binary asset into US states (little-endian).
     *
     *  Format ("USST1" magic):
     *    magic(5) count(u16) then per state:
     *      abbrLen(u8) abbr nameLen(u8) name labelLonE5(i32) labelLatE5(i32)
     *      then two geometries (fine, then coarse), each:  ringCount(u16)
     *        per ring: pointCount(i32) then pointCount x (lon e5 i32, lat e5 i32)
     *  Ring coordinates are projected to world coordinates via Mercator. */
    fun decode(bytes: ByteArray): List<UsStateShape> {
        val buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        val magic = ByteArray(5)
        buf.get(magic)
        require(magic.toString(Charsets.UTF_8) == "USST1") { "not a us_states.bin" }
        // The count is unsigned; masking maps a negative short back into 0..65535.
        val nStates = buf.short.toInt() and 0xFFFF
        val out = ArrayList<UsStateShape>(nStates)
        for (s in 0 until nStates) {
            fun str(): String {
                val n = buf.get().toInt() and 0xFF
                val b = ByteArray(n); buf.get(b); return b.toString(Charsets.UTF_8)
            }
            fun rings(): List<DoubleArray> {
                val rc = buf.short.toInt() and 0xFFFF
                val rl = ArrayList<DoubleArray>(rc)
                for (r in 0 until rc) {
                    // A negative point count throws when the array is sized, as does truncated
                    // input; load turns either into an empty list.
                    val pc = buf.int
                    val lonLat = DoubleArray(pc * 2)
                    for (i in 0 until pc) {
                        lonLat[i * 2] = Mercator.x(buf.int / 100_000.0)
                        lonLat[i * 2 + 1] = Mercator.y(buf.int / 100_000.0)
                    }
                    rl.add(lonLat)
                }
                return rl
            }
            val abbr = str()
            val name = str()
            // The label point stays in degrees, unlike ring points, which are projected.
            val lon = buf.int / 100_000.0
            val lat = buf.int / 100_000.0
            // Arguments are evaluated left to right, so the fine rings are read before the coarse
            // ones, matching file order.
            out.add(UsStateShape(abbr, name, lon, lat, rings(), rings()))
        }
        return out
    }

    /** Lazy, cached load of the bundled asset. Empty list on any failure. */
    fun load(ctx: Context): List<UsStateShape> {
        cache?.let { return it }
        return synchronized(this) {
            // Checked again under the lock so concurrent first callers decode only once.
            cache?.let { return it }
            // Any failure, such as a missing asset, wrong magic or short data, caches an empty
            // list, so it is not retried.
            val loaded = runCatching {
                decode(ctx.assets.open("us_states.bin").use { it.readBytes() })
            }.getOrDefault(emptyList())
            cache = loaded
            loaded
        }
    }

    /** Install an already-decoded list as the cache. */
    fun preload(shapes: List<UsStateShape>) {
        // Replaces the cache without taking the lock; later load calls return these shapes.
        cache = shapes
    }

    /** The currently cached shapes without triggering a load, or empty if not yet loaded. */
    fun loaded(): List<UsStateShape> = cache ?: emptyList()

    /** The state's box for an abbr, or null if unknown. */
    fun box(ctx: Context, abbr: String): WorldBox? =
        load(ctx).firstOrNull { it.abbr == abbr }?.box
}
