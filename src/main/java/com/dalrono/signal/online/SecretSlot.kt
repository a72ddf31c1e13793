/*
 * Interface for reading and writing a single nullable string value.
 */
package com.dalrono.signal.online

interface SecretSlot {
    fun read(): String?

    fun write(v: String?)
}
