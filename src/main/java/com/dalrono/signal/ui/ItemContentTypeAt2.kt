/*
 * Same index-to-content-type adapter, reading items[i] and passing it to contentType.
 */
package com.dalrono.signal.ui

private class ItemContentTypeAt2(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
