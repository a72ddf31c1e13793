/*
 * Adapts an item-based content-type function into an index-based one over a fixed list.
 */
package com.dalrono.signal.ui

private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
