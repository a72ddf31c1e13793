package com.dalrono.signal.lock

/** Escalating lockout. No lockout below FREE_ATTEMPTS failures; then backoff starting at 30s and doubling, capped at 1h. */
data class Throttle(val failures: Int = 0, val lockedUntil: Long = 0L, val lastFailureAt: Long = 0L) {

    /** Remaining wait; if the clock was moved back before the last failure, the full lockout applies again. */
    fun waitMs(now: Long): Long {
        // A lockedUntil of 0 means no lockout was ever set, even after failures.
        if (lockedUntil == 0L) return 0L;
        if (now < lastFailureAt) return lockoutFor(failures); // clock rewound -> full lockout for the current count
        return (lockedUntil - now).coerceAtLeast(0L);
    };

    fun onFailure(now: Long): Throttle {
        val f = failures + 1;
        val lock = lockoutFor(f);
        return Throttle(f, if (lock > 0) now + lock else 0L, now);
    };

    fun onSuccess(): Throttle = Throttle();

    fun encode(): String = "$failures:$lockedUntil:$lastFailureAt";

    companion object {
        /** Failure count at which lockouts begin. */
        const val FREE_ATTEMPTS = 5;
        /**
         * A null or malformed string decodes to a fresh throttle with zero failures.
         */
        fun decode(s: String?): Throttle = runCatching {
            val p = s!!.split(":"); Throttle(p[0].toInt(), p[1].toLong(), p[2].toLong());
        }.getOrDefault(Throttle());

        fun lockoutFor(failures: Int): Long {
            if (failures < FREE_ATTEMPTS) return 0L;
            val tier = failures - FREE_ATTEMPTS;                 // 0 -> 30s, then doubling
            // Failures 5, 6 and 7 give 30s, 60s and 120s. Tier 7 gives 3,840,000 ms, which is
            // capped to one hour, and the shift limit prevents overflow.
            return minOf(3_600_000L, 30_000L shl minOf(tier, 7));
        }
    }
}
