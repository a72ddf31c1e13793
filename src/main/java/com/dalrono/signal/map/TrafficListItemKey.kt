package com.dalrono.signal.map

// Traffic list key by index: applies the item key lambda to items[index].
class TrafficListItemKey(
    private val key: (com.dalrono.signal.online.TrafficItem) -> Any?,
    private val items: List<com.dalrono.signal.online.TrafficItem>,
) : (Int) -> Any? {
    /**
     * The index must be below items.size, or the lookup throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
