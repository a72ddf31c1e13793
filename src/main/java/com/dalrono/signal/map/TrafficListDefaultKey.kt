package com.dalrono.signal.map

// Default content type of the traffic list items: null for every item.
object TrafficListDefaultKey : (Any?) -> Any? {
    /**
     * A shared null type lets any row's composition be reused for another.
     */
    override fun invoke(item: Any?): Any? = null
}
