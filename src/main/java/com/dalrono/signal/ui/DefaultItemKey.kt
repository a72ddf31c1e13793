/*
 * Function object that gives every item a null key, whatever its input.
 */
package com.dalrono.signal.ui

private object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
