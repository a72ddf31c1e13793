/*
 * Describes one USB endpoint by address, direction, bulk flag and maximum packet size.
 */
package com.dalrono.signal.flipper

data class EpDesc(val address: Int, val isIn: Boolean, val isBulk: Boolean, val maxPacket: Int)
