package com.dalrono.signal.map

/** A chosen on-screen label placement. */
internal class LabelPlacement(val line: LabelLine, val text: String,
                              val xs: FloatArray, val ys: FloatArray,
                              val rect: LRect, val major: Boolean)
