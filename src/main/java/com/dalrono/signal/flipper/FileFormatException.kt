/*
 * An Exception subclass that carries only a message, with no cause attached.
 */
package com.dalrono.signal.flipper

class FileFormatException(msg: String) : Exception(msg)
