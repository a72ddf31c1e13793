/*
 * Lists the three directions an alert can come from, each with a display label.
 */
package com.dalrono.signal.detector

enum class Direction(val label: String) { FRONT("front"), SIDE("side"), REAR("rear") }
