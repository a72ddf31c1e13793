/*
 * Maps a list index to the content type of its item.
 */
package com.dalrono.signal.ui

class RulesScreenContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
