/*
 * Bundles camera points under one CamGroup with a float position sx, sy.
 */
package com.dalrono.signal.map

data class Cluster(val group: CamGroup, val sx: Float, val sy: Float, val members: List<CameraPoint>)
