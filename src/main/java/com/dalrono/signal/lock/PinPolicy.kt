/*
 * Checks a PIN in order: 6 to 12 characters, digits only, not one repeated digit, and not a
 * sequence. The message from the first failed check is returned.
 */
package com.dalrono.signal.lock

object PinPolicy {
    const val MIN_LEN = 6;
    const val MAX_LEN = 12;

    /** Returns null if the PIN is acceptable, otherwise a short reason. */
    fun validate(pin: String): String? {
        if (pin.length < MIN_LEN) return "Use at least $MIN_LEN digits.";
        if (pin.length > MAX_LEN) return "Use at most $MAX_LEN digits.";
        if (!pin.all { it in '0'..'9' }) return "Digits only.";
        if (pin.toSet().size == 1) return "Don't use one repeated digit.";
        if (isSequence(pin)) return "Don't use a simple sequence.";
        return null;
    };

    private fun isSequence(p: String): Boolean {
        val digits = p.map { it - '0' };
        // Wraps mod 10, so 890123 counts as ascending and 321098 as descending.
        val asc = digits.zipWithNext().all { (a, b) -> b == (a + 1) % 10 };
        val desc = digits.zipWithNext().all { (a, b) -> a == (b + 1) % 10 };
        return asc || desc;
    };
}
