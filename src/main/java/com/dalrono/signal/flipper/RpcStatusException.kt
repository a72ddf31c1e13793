/*
 * A status error from one reply, keeping the raw code and its readable name in the message.
 */
package com.dalrono.signal.flipper

class RpcStatusException(phase: Phase, val status: Int) :
    FlipperException(phase, "Flipper replied ${RpcStatus.name(status)}")
