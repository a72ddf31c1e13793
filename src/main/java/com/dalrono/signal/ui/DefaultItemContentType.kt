/*
 * Function object that maps any list item to a null content type.
 */
package com.dalrono.signal.ui

private object DefaultItemContentType : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
