/*
 * Thrown by PbReader when wire bytes are truncated, oversized or malformed.
 */
package com.dalrono.signal.flipper

class PbFormatException(msg: String) : Exception(msg)
