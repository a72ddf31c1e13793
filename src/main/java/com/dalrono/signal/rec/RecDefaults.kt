package com.dalrono.signal.rec

/**
 * The last-used capture settings, String-serialised for persistence.
 */
data class RecDefaults(val kind: RecKind, val lockAfter: Boolean) {
    /* only the capture type is encoded */
    fun encode(): String = kind.name

    /**
     * decode matches enum names exactly and case-sensitively. lockAfter is not in the encoded
     * string, so it is passed separately.
     */
    companion object {
        /** Null when no kind is stored or [kind] names no known [RecKind]. */
        fun decode(kind: String?, lockAfter: Boolean): RecDefaults? =
            RecKind.entries.firstOrNull { it.name == kind }?.let { RecDefaults(it, lockAfter) }
    }
}
