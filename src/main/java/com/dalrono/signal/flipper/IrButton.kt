/*
 * Immutable record of one IR button; its carrier frequency may be absent.
 */
package com.dalrono.signal.flipper

data class IrButton(
    val name: String,
    val type: String,
    val protocol: String,
    val carrierHz: Long?,
)
