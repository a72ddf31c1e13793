/*
 * Builds a composable lambda that, when invoked, calls AheadMap with the seventeen arguments
 * captured here, passed positionally in the same order.
 */
package com.dalrono.signal.map

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.dalrono.signal.online.TrafficItem
import com.dalrono.signal.ui.CompassReading

/**
 * Values are fixed when the lambda is made, so changed ui or loc needs a new lambda; argument
 * order must match AheadMap exactly, since onExit and onStartGps share a type and would swap
 * silently.
 */
private fun aheadMapRestart(
  base: Basemap,
  points: List<CameraPoint>,
  traffic: List<TrafficItem>,
  loc: LocUi,
  followOn: Boolean,
  compass: CompassReading,
  density: Float,
  ui: AheadUi,
  onUi: (AheadUi) -> Unit,
  fallbackCenter: Pair<Double, Double>,
  onExit: () -> Unit,
  onStartGps: () -> Unit,
  onOpenPoint: (CameraPoint) -> Unit,
  onChoose: (List<CameraPoint>) -> Unit,
  onTraffic: (TrafficItem) -> Unit,
  modifier: Modifier,
  declinationOverride: Float?,
): @Composable () -> Unit = {
  AheadMap(
    base,
    points,
    traffic,
    loc,
    followOn,
    compass,
    density,
    ui,
    onUi,
    fallbackCenter,
    onExit,
    onStartGps,
    onOpenPoint,
    onChoose,
    onTraffic,
    modifier,
    declinationOverride,
  )
}
