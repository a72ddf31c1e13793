package com.dalrono.signal.online

import android.content.SharedPreferences

/**
 * Writing null removes the entry, so read() then returns null.
 */
class PrefsSlot(private val sp: SharedPreferences, private val name: String) : SecretSlot {
    override fun read(): String? = sp.getString(name, null)
    override fun write(v: String?) {
        // commit (not apply): the write hits disk synchronously.
        sp.edit().apply { if (v == null) remove(name) else putString(name, v) }.commit()
    }
}
