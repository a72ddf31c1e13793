package com.dalrono.signal.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * Stand-in for the Android Keystore, which Robolectric lacks: a JCA provider named "AndroidKeyStore"
 * offering KeyStore "AndroidKeyStore" and KeyGenerator "AES". A key made with a [KeyGenParameterSpec]
 * is kept in memory under the spec's alias and comes back through `KeyStore.getEntry(alias, null)`,
 * so lock/KeystoreLockStore and online/AndroidKeystoreBox run unchanged. Keys are plain AES keys
 * (no secure hardware, no purpose or user-authentication checks) and last as long as the process.
 *
 * Call [install] once before the app's code first touches the key store (tests, the start command).
 */
object FakeAndroidKeyStore {
    const val NAME = "AndroidKeyStore"

    /** Registers the provider; replaces one registered from another class loader (another sandbox). */
    @Synchronized fun install() {
        if (Security.getProvider(NAME) is KeystoreProvider) return
        Security.removeProvider(NAME)
        Security.addProvider(KeystoreProvider())
    }

    private class KeystoreProvider : Provider(NAME, "1.0", "In-memory stand-in for the Android Keystore") {
        init {
            val held = ConcurrentHashMap<String, Pair<SecretKey, Date>>()
            putService(Spi(this, "KeyStore", NAME) { Store(held) })
            putService(Spi(this, "KeyGenerator", "AES") { AesGenerator(held) })
        }
    }

    /** A service that builds its engine directly, so no class is looked up by name. */
    private class Spi(p: Provider, type: String, alg: String, val make: () -> Any) :
        Provider.Service(p, type, alg, Spi::class.java.name, null, null) {
        override fun newInstance(constructorParameter: Any?): Any = make()
    }

    private class AesGenerator(private val keys: MutableMap<String, Pair<SecretKey, Date>>) : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var random = SecureRandom()

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec
                ?: throw java.security.InvalidAlgorithmParameterException("KeyGenParameterSpec required")
            random?.let { this.random = it }
        }
        override fun engineInit(random: SecureRandom?) =
            throw UnsupportedOperationException("Cannot initialize without a KeyGenParameterSpec")
        override fun engineInit(keysize: Int, random: SecureRandom?) = engineInit(random)

        override fun engineGenerateKey(): SecretKey {
            val s = spec ?: throw IllegalStateException("Not initialized")
            val bits = if (s.keySize > 0) s.keySize else 256
            val key = SecretKeySpec(ByteArray(bits / 8).also(random::nextBytes), "AES")
            keys[s.keystoreAlias] = key to Date()
            return key
        }
    }

    private class Store(private val keys: MutableMap<String, Pair<SecretKey, Date>>) : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineStore(stream: OutputStream?, password: CharArray?) =
            throw UnsupportedOperationException()

        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]?.first
        override fun engineGetEntry(alias: String, p: KeyStore.ProtectionParameter?): KeyStore.Entry? =
            keys[alias]?.let { KeyStore.SecretKeyEntry(it.first) }
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            keys[alias] = (key as? SecretKey ?: throw java.security.KeyStoreException("Only secret keys")) to Date()
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray?, chain: Array<out Certificate>?) =
            throw java.security.KeyStoreException("Not supported")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate?) =
            throw java.security.KeyStoreException("Not supported")
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases(): java.util.Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCreationDate(alias: String): Date? = keys[alias]?.second
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificateAlias(cert: Certificate?): String? = null
    }
}
