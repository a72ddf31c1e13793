/*
 * Failure for a connection that closed, tagged with its phase.
 */
package com.dalrono.signal.flipper

class FlipperClosed(phase: Phase) : FlipperException(phase, "connection closed")
