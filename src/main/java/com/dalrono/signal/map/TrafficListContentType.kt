package com.dalrono.signal.map

// Traffic list content type by index: applies the content type lambda to items[index].
class TrafficListContentType(
    private val contentType: (com.dalrono.signal.online.TrafficItem) -> Any?,
    private val items: List<com.dalrono.signal.online.TrafficItem>,
) : (Int) -> Any? {
    /**
     * Like the key lookup, an index outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
