package com.dalrono.signal.map

import kotlin.math.floor
import kotlin.math.hypot

/**
 * Pure, screen-space, group-preserving clustering.
 *
 * Cameras within one screen cell merge into the same cluster; separate cells stay
 * separate. Cameras of different CamGroups never co-aggregate. The cluster's x,y is
 * the screen centroid of its members.
 *
 * Pure Kotlin, no Compose/Android types.
 */
object Clusterer {
    /**
     * Points outside the margin-extended box are dropped first; clusters come out in first-seen
     * order of their keys.
     */
    fun cluster(points: List<CameraPoint>, vp: Viewport, cellPx: Float, marginPx: Float = 40f): List<Cluster> {
        val box = vp.visible(marginPx)
        return points
            .filter { box.contains(it.x, it.y) }
            .groupBy {
                // The group leads the key, so cameras of different groups never merge even in the
                // same cell.
                Triple(it.group,
                    floor(vp.toScreenX(it.x) / cellPx).toInt(),
                    floor(vp.toScreenY(it.y) / cellPx).toInt())
            }
            .map { (k, ms) ->
                Cluster(k.first,
                    ms.map { vp.toScreenX(it.x) }.average().toFloat(),
                    ms.map { vp.toScreenY(it.y) }.average().toFloat(),
                    ms)
            }
    }

    /** Closest cluster within slop. */
    fun hit(clusters: List<Cluster>, x: Float, y: Float, slopPx: Float): Cluster? =
        clusters.map { it to hypot((it.sx - x).toDouble(), (it.sy - y).toDouble()).toFloat() }
            .filter { it.second <= slopPx }.minByOrNull { it.second }?.first

    /** Clusters within slop: one member -> Detail; few or near max zoom -> Choose; otherwise -> ZoomIn. */
    fun resolve(clusters: List<Cluster>, x: Float, y: Float, slopPx: Float,
                zoom: Double, maxZoom: Double = Viewport.MAX_ZOOM, maxChoices: Int = 12): Tap {
        // Sorted by distance, so near[0] is the closest cluster.
        val near = clusters.map { it to hypot((it.sx - x).toDouble(), (it.sy - y).toDouble()).toFloat() }
            .filter { it.second <= slopPx }.sortedBy { it.second }
        if (near.isEmpty()) return Tap.None
        // Members of every cluster within slop, nearest clusters first.
        val members = near.flatMap { it.first.members }
        return when {
            members.size == 1 -> Tap.Detail(members[0])
            // Within one level of maxZoom (16.5 by default) or at most 4 members, offer a list
            // capped at maxChoices.
            zoom >= maxZoom - 1.0 || members.size <= 4 -> Tap.Choose(members.take(maxChoices))
            else -> Tap.ZoomIn(near[0].first.sx, near[0].first.sy)
        }
    }

    sealed interface Tap {
        /** Nothing within slop. */
        data object None : Tap
        /** Several cameras to choose from. */
        data class Choose(val options: List<CameraPoint>) : Tap
        /** A single camera. */
        data class Detail(val p: CameraPoint) : Tap
        /** Too many cameras to choose from → zoom in toward (sx, sy) in screen px. */
        data class ZoomIn(val sx: Float, val sy: Float) : Tap
    }
}
