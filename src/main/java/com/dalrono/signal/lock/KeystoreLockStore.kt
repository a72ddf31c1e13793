/*
 * Keeps the lock state in the private "applock" preferences: the PIN record under "rec" is
 * encrypted on write and decrypted on read with a Keystore AES key made on first use, while the
 * throttle ("thr") and background flag ("bg") stay plain. A record that fails to decrypt reads as
 * null while hasRecord still reports true, so AppLock.unlock answers Wrong for any PIN.
 */
package com.dalrono.signal.lock

import android.content.Context
import android.util.Base64

/**
 * [LockStore] over SharedPreferences. The PIN record is sealed with an AES-GCM
 * key that lives in the Android Keystore, so on-disk tampering or extraction
 * yields ciphertext that cannot be decrypted without that key. The throttle is
 * stored as-is.
 */
class KeystoreLockStore(ctx: Context) : LockStore {
    private val prefs = ctx.getSharedPreferences("applock", Context.MODE_PRIVATE)
    private val alias = "signal_applock_v1"

    /**
     * Returns the key stored under alias, or generates a 256-bit AES-GCM key, which the provider
     * keeps under that alias for later calls.
     */
    private fun key(): javax.crypto.SecretKey {
        val ks = java.security.KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (ks.getEntry(alias, null) as? java.security.KeyStore.SecretKeyEntry)?.let { return it.secretKey }
        val gen = javax.crypto.KeyGenerator.getInstance(
            android.security.keystore.KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        gen.init(android.security.keystore.KeyGenParameterSpec.Builder(alias,
            android.security.keystore.KeyProperties.PURPOSE_ENCRYPT
                or android.security.keystore.KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(android.security.keystore.KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(android.security.keystore.KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256).build())
        return gen.generateKey()
    }

    private fun seal(s: String): String {
        val c = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is passed, so the provider picks a fresh one for each seal; it must be stored with
        // the ciphertext.
        c.init(javax.crypto.Cipher.ENCRYPT_MODE, key())
        val iv = Base64.encodeToString(c.iv, Base64.NO_WRAP)
        val ct = Base64.encodeToString(c.doFinal(s.toByteArray()), Base64.NO_WRAP)
        // Base64 never emits ':', so open can split the two parts.
        return "$iv:$ct"
    }

    private fun open(s: String): String? = runCatching {
        val (iv, ct) = s.split(":")
        val c = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding")
        c.init(javax.crypto.Cipher.DECRYPT_MODE, key(),
            javax.crypto.spec.GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP)))
        // Kotlin's toByteArray and String(bytes) both use UTF-8, so the text round-trips.
        String(c.doFinal(Base64.decode(ct, Base64.NO_WRAP)))
    }.getOrNull()  // junk/tampered/missing key -> null, never a crash

    override fun hasRecord() = prefs.contains("rec")
    override fun readRecord() = prefs.getString("rec", null)?.let(::open)
    override fun writeRecord(v: String?) {
        // commit writes synchronously, so a throttle or record is on disk before AppLock returns a
        // result.
        prefs.edit().apply { if (v == null) remove("rec") else putString("rec", seal(v)) }.commit()
    }
    override fun readThrottle(): String? = prefs.getString("thr", null)
    override fun writeThrottle(v: String) { prefs.edit().putString("thr", v).commit() }
    override var lockOnBackground: Boolean
        get() = prefs.getBoolean("bg", true)
        set(v) { prefs.edit().putBoolean("bg", v).apply() }
}
