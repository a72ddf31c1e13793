package com.dalrono.signal.online

/** Which credential slot a purpose's key occupies. */
enum class KeyAuth {
    /** A dedicated HTTP header (the ODOT subscription key). */
    ODOT_HEADER,
    /** A `key` query parameter. */
    QUERY
}
