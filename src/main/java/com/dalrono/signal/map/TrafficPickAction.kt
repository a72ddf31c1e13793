/*
 * Binds one TrafficItem to onPick, giving a no-argument handler that reports that item.
 */
package com.dalrono.signal.map

internal class TrafficPickAction(
    private val onPick: (com.dalrono.signal.online.TrafficItem) -> Unit,
    private val item: com.dalrono.signal.online.TrafficItem,
) : () -> Unit {
    override fun invoke() { onPick(item) }
}
