package com.dalrono.signal.flipper

/** The Flipper gave no answer in time during [phase]. */
class FlipperTimeout(phase: Phase, msg: String) : FlipperException(phase, msg)
