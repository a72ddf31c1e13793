/*
 * Decides which info keys look identifying and masks their values.
 */
package com.dalrono.signal.flipper

object Sensitive {
    fun key(k: String) =
        Regex("uid|serial|mac|otp|_id$|\\.id$|name_ble", RegexOption.IGNORE_CASE).containsMatchIn(k)
    /**
     * Four characters or fewer show nothing: "ABCD" becomes bullets only, while "ABCDEF" keeps
     * "CDEF".
     */
    fun mask(v: String) = if (v.length > 4) "••••" + v.takeLast(4) else "••••"
}
