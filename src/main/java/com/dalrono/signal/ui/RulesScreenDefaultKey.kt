package com.dalrono.signal.ui

/** Default content type: rows carry none. */
object RulesScreenDefaultKey : (Any) -> Any? {
    /**
     * Null for every item, so all rows share one content type.
     */
    override fun invoke(item: Any): Any? {
        return null
    }
}
