/*
 * Holds the secret in a field only; writing null clears it.
 */
package com.dalrono.signal.online

/** In-memory implementation. */
class MemorySlot(private var value: String? = null) : SecretSlot {
    override fun read(): String? = value
    override fun write(value: String?) { this.value = value }
}
