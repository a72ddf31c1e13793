package com.dalrono.signal.map

import kotlin.math.floor
import kotlin.math.pow

/**
 * Spatial index that keeps zoomed-out clustering cheap.
 *
 * Two-level structure:
 *  - zoom-independent bucketing on fixed world-space buckets for point queries
 *    (visible box), so a query only touches the buckets it overlaps.
 *  - lazily cached per-(zoom level × density) grids for the zoom-out clustering
 *    itself, memoised per discrete level. Recurring levels never recluster; a fresh
 *    level costs one O(N) grid pass.
 */
class ClusterIndex(
    val points: List<CameraPoint>,
    private val cellDp: Float = 44f,
) {
    /**
     * Cell size in world units for one level, with its occupied cells keyed by key21(cellX, cellY,
     * group).
     */
    private class Grid(val cellWorld: Double, val cells: HashMap<Long, Cell>)
    /**
     * Memoised grids, read and written only under synchronized(grids).
     */
    private val grids = HashMap<Long, Grid>()

    /**
     * Members of one group in one grid cell: n members, their world-coordinate sums sx/sy, and
     * their indices into points.
     */
    private class Cell(val group: CamGroup) {
        var n = 0; var sx = 0.0; var sy = 0.0
        var idx = IntArray(4)
        fun add(i: Int, x: Double, y: Double) {
            // Capacity doubles when full: 4, 8, 16, and so on.
            if (n == idx.size) idx = idx.copyOf(n * 2)
            idx[n++] = i; sx += x; sy += y
        }
    }

    /**
     * Locked so concurrent callers build each grid once and see a filled map.
     */
    private fun grid(level: Int, density: Float): Grid = synchronized(grids) {
        // Density is kept to two decimals, e.g. level 5 and density 2.75 give key 5275.
        val key = level * 1000L + (density * 100).toLong()
        grids[key] ?: run {
            // Cells of cellDp·density screen pixels at zoom `level`, with
            // 256·2^level·density screen pixels per world unit.
            val cellWorld = (cellDp * density) / (256.0 * density * 2.0.pow(level))
            val cells = HashMap<Long, Cell>()
            points.forEachIndexed { i, p ->
                val k = key21(floor(p.x / cellWorld).toInt(), floor(p.y / cellWorld).toInt(), p.group.ordinal)
                cells.getOrPut(k) { Cell(p.group) }.add(i, p.x, p.y)
            }
            Grid(cellWorld, cells).also { grids[key] = it }
        }
    }

    fun clusters(v: Viewport, marginPx: Float = 40f): List<Cluster> {
        if (points.isEmpty()) return emptyList()
        val box = v.visible(marginPx)
        // Fine detail: cluster the visible points directly.
        if (v.zoom >= FINE_ZOOM) return Clusterer.cluster(pointsIn(box), v, cellDp * v.density, marginPx)

        // Fractional zooms reuse the grid of their floored level; negative zooms use level 0.
        val grid = grid(floor(v.zoom).toInt().coerceAtLeast(0), v.density)
        val cellWorld = grid.cellWorld
        val x0 = floor(box.x0 / cellWorld).toInt(); val x1 = floor(box.x1 / cellWorld).toInt()
        val y0 = floor(box.y0 / cellWorld).toInt(); val y1 = floor(box.y1 / cellWorld).toInt()
        val out = ArrayList<Cluster>()

        fun emit(cell: Cell) {
            // A cell not fully inside the box keeps only the members inside it.
            fun add(idx: IntArray, n: Int) {
                // All members share the cell, so the first one gives the cell's world origin.
                val cx = points[idx[0]].let { floor(it.x / cellWorld) * cellWorld }
                val cy = points[idx[0]].let { floor(it.y / cellWorld) * cellWorld }
                // A cell fully inside the box reuses its stored sums and index array without
                // filtering.
                if (box.contains(cx, cy) && box.contains(cx + cellWorld, cy + cellWorld)) {
                    out.add(Cluster(cell.group, v.toScreenX(cell.sx / n), v.toScreenY(cell.sy / n),
                        object : AbstractList<CameraPoint>() {
                            override val size get() = n
                            override fun get(index: Int) = points[idx[index]]
                        }))
                } else {
                    val idx2 = IntArray(cell.n); var n2 = 0; var sx = 0.0; var sy = 0.0
                    for (t in 0 until cell.n) { val i = cell.idx[t]; val p = points[i]
                        if (box.contains(p.x, p.y)) { idx2[n2++] = i; sx += p.x; sy += p.y } }
                    // This leaves add only, so no empty cluster is emitted.
                    if (n2 == 0) return
                    out.add(Cluster(cell.group, v.toScreenX(sx / n2), v.toScreenY(sy / n2),
                        object : AbstractList<CameraPoint>() {
                            override val size get() = n2
                            override fun get(index: Int) = points[idx2[index]]
                        }))
                }
            }
            add(cell.idx, cell.n)
        }

        // Sparse band: walk the occupied cells when there are fewer of them than band cells.
        val bandCells = (x1 - x0 + 1).toLong() * (y1 - y0 + 1) * CamGroup.entries.size
        // Cells outside the box are still filtered by emit and yield nothing.
        if (bandCells > grid.cells.size) {
            for (cell in grid.cells.values) {
                emit(cell)
            }
        } else for (gx in x0..x1) for (gy in y0..y1) for (g in CamGroup.entries) {
            val cell = grid.cells[key21(gx, gy, g.ordinal)] ?: continue
            emit(cell)
        }
        return out
    }

    // ---- point-query buckets (zoom-independent) ----
    private val buckets: HashMap<Long, IntArray> = points
        .withIndex()
        .groupBy { key21(floor(it.value.x / BUCKET_WORLD).toInt(), floor(it.value.y / BUCKET_WORLD).toInt(), 0) }
        .mapValues { (_, v) -> v.map { it.index }.toIntArray() }
        .let { HashMap(it) }

    fun pointsIn(b: WorldBox): List<CameraPoint> {
        val x0 = floor(b.x0 / BUCKET_WORLD).toInt(); val x1 = floor(b.x1 / BUCKET_WORLD).toInt()
        val y0 = floor(b.y0 / BUCKET_WORLD).toInt(); val y1 = floor(b.y1 / BUCKET_WORLD).toInt()
        // Counted in Long so a wide box cannot overflow Int.
        val cells = (x1 - x0 + 1).toLong() * (y1 - y0 + 1)
        if (cells > buckets.size) { // more band buckets than occupied ones → filter directly
            return points.filter { b.contains(it.x, it.y) }
        }
        val out = ArrayList<CameraPoint>()
        for (gx in x0..x1) for (gy in y0..y1) {
            val idx = buckets[key21(gx, gy, 0)] ?: continue
            for (i in idx) { val p = points[i]; if (b.contains(p.x, p.y)) out.add(p) }
        }
        return out
    }

    companion object {
        /** World-space width of a point-query bucket. */
        const val BUCKET_WORLD = 1.0 / 1024.0
        /** At/above this zoom clusters are built point-wise from the visible points. */
        const val FINE_ZOOM = 11.0
        /**
         * Packs three 21-bit fields into one Long. Negative values keep their low 21 bits, so -1
         * becomes 0x1FFFFF, and values equal modulo 2^21 share a field.
         */
        private fun key21(x: Int, y: Int, g: Int): Long =
            (x.toLong() and 0x1FFFFF) shl 42 or ((y.toLong() and 0x1FFFFF) shl 21) or (g.toLong() and 0x1FFFFF)
    }
}
