package com.dalrono.signal.map

/** Parse failure for one pack part, carrying a user-facing reason. */
class PackPartException(message: String) : Exception(message)
