package com.dalrono.signal.online

import java.util.Base64
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Holds a single user-supplied developer key, encrypted at rest via [SecretBox]
 * and stored in the injected [slot]. The [auth] strategy and the [invalidHint]
 * refusal text are injected per adapter. Reading it is lazy; [save] seals it;
 * [clear] wipes it.
 */
class OregonKeyVault(
    private val box: SecretBox,
    private val slot: SecretSlot,
    private val auth: KeyAuth = KeyAuth.ODOT_HEADER,
    private val invalidHint: String = CANONICAL_INVALID_HINT
) {
    private val _status = MutableStateFlow(KeyStatus())
    val status: StateFlow<KeyStatus> = _status

    @Volatile private var cache: ApiKey? = null
    @Volatile private var loaded = false

    /** Idempotent read of the stored key into memory (decrypt once). */
    fun load() {
        // The lock stops concurrent callers from decrypting twice or racing save() and clear().
        // loaded is set first, so a failed read is not retried on every call.
        synchronized(this) {
            if (loaded) return
            loaded = true
            val stored = slot.read()
            // With nothing stored, status resets but keeps its version; only save() and clear()
            // advance it.
            if (stored == null) { _status.value = KeyStatus(version = _status.value.version); return }
            val key = runCatching {
                val ct = Base64.getDecoder().decode(stored)
                ApiKey(String(box.open(ct)!!, Charsets.UTF_8), auth)
            }.getOrNull()
            // A failed decode leaves cache null and then deletes the stored value, so the next
            // read finds nothing instead of failing again.
            cache = key
            // Unreadable (e.g. keystore reset) → drop the stored value and prompt a re-paste.
            _status.value = if (key != null) KeyStatus(true, key.length, version = _status.value.version)
                            else { slot.write(null); KeyStatus(false, 0, "The saved key couldn't be read (Android reset its keystore). Paste it again.", _status.value.version) }
        }
    }

    /** The usable key, or null (not configured / undecryptable). */
    fun current(): ApiKey? { load(); return cache }

    /** Validate + encrypt + store. Nothing is stored unless the key passes validation. */
    fun save(raw: String): SaveResult = synchronized(this) {
        // An invalid key returns before any write, leaving the previously saved key untouched.
        val key = KeyRules.normalize(raw) ?: return SaveResult.Invalid(invalidHint)
        val ct = runCatching { box.seal(key.toByteArray(Charsets.UTF_8)) }.getOrNull()
            ?: return SaveResult.Invalid("Couldn't encrypt the key on this phone, so nothing was saved.")
        slot.write(Base64.getEncoder().encodeToString(ct))
        // Marking loaded stops a later load() from overwriting this cache.
        cache = ApiKey(key, auth); loaded = true
        _status.value = KeyStatus(true, key.length, version = _status.value.version + 1)
        SaveResult.Saved
    }

    fun clear() = synchronized(this) {
        slot.write(null); cache = null; loaded = true
        _status.value = KeyStatus(false, 0, version = _status.value.version + 1)
    }

    private companion object {
        const val CANONICAL_INVALID_HINT =
            "That doesn't look like a TripCheck key (16–128 letters/digits). Nothing was saved."
    }
}
