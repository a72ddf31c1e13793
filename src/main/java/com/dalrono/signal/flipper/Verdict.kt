/*
 * Three-valued classification: FLIPPER, UNVERIFIED or OTHER, with no attached data.
 */
package com.dalrono.signal.flipper

enum class Verdict {
    FLIPPER,
    UNVERIFIED,
    OTHER,
}
