package com.dalrono.signal.map

/** Metadata for one map layer: count, freshness, source/license and missingness. */
data class LayerInfo(val id: String, val title: String, val count: Int,
                     val asOf: String, val freshness: String, val license: String,
                     val source: String, val missingness: String,
                     val extra: Map<String, String>)
