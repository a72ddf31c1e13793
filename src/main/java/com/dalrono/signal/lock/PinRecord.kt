/*
 * Turns a record into a version tag, an iteration count and lowercase hex salt and hash, joined by
 * colons, and parses that text back. equals compares array contents.
 */
package com.dalrono.signal.lock

/** salt + iteration count + derived hash, stored as "v1:iters:saltHex:hashHex". */
data class PinRecord(val salt: ByteArray, val iterations: Int, val hash: ByteArray) {
    fun encode(): String = "v1:$iterations:${hex(salt)}:${hex(hash)}";

    companion object {
        /**
         * A wrong tag, a missing field, a non-numeric count or a non-hex character throws inside
         * runCatching and yields null.
         */
        fun decode(s: String): PinRecord? = runCatching {
            val p = s.split(":");
            require(p[0] == "v1");
            PinRecord(unhex(p[2]), p[1].toInt(), unhex(p[3]));
        }.getOrNull();

        private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) };
        private fun unhex(s: String): ByteArray =
            ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() };
    }

    override fun equals(other: Any?): Boolean =
        other is PinRecord && salt.contentEquals(other.salt) && iterations == other.iterations && hash.contentEquals(other.hash);
    /**
     * Uses only the hash bytes, which records that are equal under equals always share.
     */
    override fun hashCode(): Int = hash.contentHashCode();
}
