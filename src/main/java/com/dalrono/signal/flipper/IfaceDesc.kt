/*
 * Describes one interface by its id, class, subclass, protocol and endpoint list.
 */
package com.dalrono.signal.flipper

data class IfaceDesc(
    val id: Int,
    val cls: Int,
    val sub: Int,
    val proto: Int,
    val endpoints: List<EpDesc>,
)
