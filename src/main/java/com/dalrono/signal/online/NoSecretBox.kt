package com.dalrono.signal.online

/** Placeholder box: every seal/open fails until a keystore-backed box is installed. */
object NoSecretBox : SecretBox {
    /**
     * error() throws IllegalStateException, so callers get an exception rather than bytes.
     */
    override fun seal(plain: ByteArray): ByteArray = error("no keystore")
    override fun open(blob: ByteArray): ByteArray = error("no keystore")
}
