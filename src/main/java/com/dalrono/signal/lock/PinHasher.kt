/*
 * Hashes PINs with PBKDF2-HMAC-SHA256. create draws a fresh 16-byte salt and packs the salt,
 * iteration count and 256-bit hash into a PinRecord. verify re-derives the hash with that record's
 * own salt and count, then compares.
 */
package com.dalrono.signal.lock

import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/** PBKDF2WithHmacSHA256 with per-lock salt and an explicit iteration count. */
object PinHasher {
    const val ITERATIONS = 210_000;
    private val rng = SecureRandom();

    fun create(pin: String, iterations: Int = ITERATIONS): PinRecord {
        val salt = ByteArray(16);
        rng.nextBytes(salt);
        val hash = derive(pin.toCharArray(), salt, iterations);
        return PinRecord(salt, iterations, hash);
    };

    fun verify(pin: String, rec: PinRecord): Boolean {
        // Using rec.iterations rather than ITERATIONS lets records made with another count still
        // verify.
        val hash = derive(pin.toCharArray(), rec.salt, rec.iterations);
        // constant-time compare
        return MessageDigest.isEqual(hash, rec.hash);
    };

    fun derive(pin: CharArray, salt: ByteArray, iterations: Int): ByteArray {
        val spec = PBEKeySpec(pin, salt, iterations, 256);
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded;
        } finally {
            // Runs even when derivation throws, so the spec's copy of the PIN characters is always
            // cleared.
            spec.clearPassword();
        }
    };
}
