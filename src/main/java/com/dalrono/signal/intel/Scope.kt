/*
 * Attribution scope of a signature; SigMatch shows DETECTED plus SOURCE as maker/protocol only.
 */
package com.dalrono.signal.intel

enum class Scope {
    FAMILY,
    SOURCE
}
