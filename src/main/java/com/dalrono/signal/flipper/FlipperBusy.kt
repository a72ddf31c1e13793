/*
 * Failure raised when the Flipper reports it is busy during a phase.
 */
package com.dalrono.signal.flipper

class FlipperBusy(phase: Phase, msg: String) : FlipperException(phase, msg)
