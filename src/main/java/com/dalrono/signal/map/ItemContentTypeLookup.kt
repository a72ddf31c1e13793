/*
 * Maps a list index to the content type of that element.
 */
package com.dalrono.signal.map

internal class ItemContentTypeLookup(private val contentType: (Any?) -> Any?, private val src: List<Any?>) :
    (Int) -> Any? { override fun invoke(i: Int) = contentType(src[i]) }
