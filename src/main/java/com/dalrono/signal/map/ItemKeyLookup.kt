/*
 * Maps a list index to the key computed for that element.
 */
package com.dalrono.signal.map

internal class ItemKeyLookup(private val key: (Any?) -> Any?, private val src: List<Any?>) :
    (Int) -> Any? { override fun invoke(i: Int) = key(src[i]) }
