package com.dalrono.signal.flipper

/** Failure of a Flipper operation, tagged with the [Phase] in which it happened. */
open class FlipperException(val phase: Phase, msg: String) : Exception(msg)
