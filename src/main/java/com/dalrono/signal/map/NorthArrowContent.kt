/*
 * Wraps NorthArrow for the given heading in a composable lambda.
 */
package com.dalrono.signal.map

import androidx.compose.runtime.Composable

internal fun northArrowContent(heading: Float): @Composable () -> Unit = {
  NorthArrow(heading)
}
