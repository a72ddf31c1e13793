/*
 * Maps a list index to the key of its item.
 */
package com.dalrono.signal.ui

class RulesScreenKeyAt(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
