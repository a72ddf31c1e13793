package com.dalrono.signal.map

/** Access-ordered LRU of decoded tiles holding at most 48 entries; get, put and
 *  containsKey are synchronized. */
class TileCache : LinkedHashMap<Pair<Int, Int>, List<DetailPack.PackLine>>(64, 0.75f, true) {
    /**
     * Runs after each insert; returning true evicts the least recently accessed entry, so the
     * cache never exceeds 48 tiles.
     */
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Pair<Int, Int>, List<DetailPack.PackLine>>) = size > 48

    /**
     * In access order, get also reorders entries, so it needs the same lock as put.
     */
    override fun get(key: Pair<Int, Int>): List<DetailPack.PackLine>? = synchronized(this) { super.get(key) }
    override fun put(key: Pair<Int, Int>, value: List<DetailPack.PackLine>) = synchronized(this) { super.put(key, value) }
    override fun containsKey(key: Pair<Int, Int>) = synchronized(this) { super.containsKey(key) }
}
