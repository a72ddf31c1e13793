package com.dalrono.signal.map

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.dalrono.signal.ui.CompassReading

/**
 * Wraps every argument in a composable lambda that calls AheadMap with them unchanged and in the
 * same order; nothing is computed here.
 */
private fun aheadMapRestart(
  basemap: Basemap,
  lines: List<LabelLine>,
  labels: List<StreetLabel>,
  locUi: LocUi,
  enabled: Boolean,
  reading: CompassReading,
  heading: Float,
  aheadUi: AheadUi,
  onTap: (CameraTarget) -> Unit,
  selected: Pair<SightingAnchor, SightingClass>?,
  onBack: () -> Unit,
  onDismiss: () -> Unit,
  onSelect: (CameraShot) -> Unit,
  onZoom: (Int) -> Unit,
  onPan: (Int) -> Unit,
  modifier: Modifier,
  zoomHint: Float?,
): @Composable () -> Unit = {
  AheadMap(
    basemap,
    lines,
    labels,
    locUi,
    enabled,
    reading,
    heading,
    aheadUi,
    onTap,
    selected,
    onBack,
    onDismiss,
    onSelect,
    onZoom,
    onPan,
    modifier,
    zoomHint,
  )
}
