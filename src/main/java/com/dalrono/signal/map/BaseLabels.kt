package com.dalrono.signal.map

/**
 * Per-basemap cache of prepared label lines.
 */
object BaseLabels {
  private var forBase: Basemap? = null
  private var lines: List<LabelLine> = emptyList()

  /** Prepared lines for [b], cached until a different basemap is passed. Lines of lod 1 and unnamed lines are skipped. */
  @Synchronized
  internal fun of(b: Basemap): List<LabelLine> {
    // Identity check, so an equal but distinct Basemap rebuilds; the lock keeps lines and forBase
    // in step.
    if (forBase !== b) {
      lines =
        StreetLabels.prepare(
          b.lines.filter { it.lod != MapKind.LOD_OVERVIEW && it.name.isNotEmpty() }.map { Triple(it.kind, it.name, it.pts) },
        )
      forBase = b
    }
    return lines
  }
}
