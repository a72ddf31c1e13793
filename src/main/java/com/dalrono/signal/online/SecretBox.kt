package com.dalrono.signal.online

/** Seals and opens secret bytes. */
interface SecretBox {
    fun seal(plain: ByteArray): ByteArray

    /**
     * The result is nullable, so callers must handle a blob that yields no plaintext.
     */
    fun open(blob: ByteArray): ByteArray?
}
