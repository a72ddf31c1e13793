package com.dalrono.signal.flipper

object Handshake {
    val PROMPT = "\r\n\r\n>: ".toByteArray()
    val START = "start_rpc_session\r".toByteArray()

    /** Starts an RPC session from the CLI; returns when nothing but the echo came back. */
    fun run(
        port: SerialPort,
        nudge: Boolean,
        clock: () -> Long = System::currentTimeMillis,
        promptMs: Long = 3000L,
    ) {
        if (waitFor(port, PROMPT, promptMs, clock) == null) {
            if (!nudge) throw FlipperTimeout(
                Phase.CLI_PROMPT,
                "no Flipper CLI prompt (device not in normal USB serial mode, or not a Flipper)"
            )
            // Nudge: a bare CR makes the CLI print the prompt again.
            port.write("\r".toByteArray(), 1000)
            // The retry waits a full promptMs again, so the whole wait can reach about twice
            // promptMs.
            if (waitFor(port, PROMPT, promptMs, clock) == null) {
                throw FlipperTimeout(Phase.CLI_PROMPT, "no Flipper CLI prompt after retry")
            }
        }
        port.write(START, 1000)
        // The tail is whatever followed the newline in the same read, so a message arriving
        // together with the echo is kept.
        val tail = waitFor(port, "\n".toByteArray(), 2000L, clock)
            ?: throw FlipperTimeout(Phase.START_RPC, "no echo after start_rpc_session")
        // Collect whatever follows the echo for a short while; a busy message may come
        // together with the echo or after it.
        val sb = StringBuilder()
        // Masking maps each byte to a char in 0..255, so non-ASCII bytes cannot break decoding.
        for (b in tail) sb.append((b.toInt() and 0xff).toChar())
        val chunk = ByteArray(256)
        val end = clock() + 300
        // Reads for at most 300 ms and stops early once 512 chars are held.
        while (clock() < end && sb.length < 512) {
            val n = port.read(chunk, 100)
            if (n < 0) throw FlipperClosed(Phase.START_RPC)
            for (i in 0 until n) sb.append((chunk[i].toInt() and 0xff).toChar())
        }
        // Success is only silence after the echo. Any text at all, busy message or not, fails the
        // handshake.
        if (sb.isNotEmpty()) {
            val text = sb.toString()
            if (text.contains("Session start error", ignoreCase = true)) {
                throw FlipperBusy(Phase.START_RPC, "Flipper refused the RPC session " +
                    "(another app such as the Flipper mobile app or qFlipper may be connected)")
            }
            throw FlipperException(
                Phase.START_RPC,
                "unexpected text instead of RPC: \"${text.filter { it in ' '..'~' }.take(60)}\""
            )
        }
    }

    const val MAX_FLOOD = 64 * 1024

    /** Reads until pat appears (KMP over raw bytes); returns the rest of that read, or null on timeout. */
    internal fun waitFor(port: SerialPort, pat: ByteArray, ms: Long, clock: () -> Long): ByteArray? {
        val end = clock() + ms
        val buf = ByteArray(512)
        var seen = 0
        // KMP prefix failure table.
        val fail = IntArray(pat.size)
        // For PROMPT the table is [0,0,1,2,0,0,0], so "\r\n\r\n\r\n>: " still matches by falling
        // back from 4 matched bytes to 2.
        for (i in 1 until pat.size) {
            var j = fail[i - 1]
            while (j > 0 && pat[i] != pat[j]) j = fail[j - 1]
            if (pat[i] == pat[j]) j++
            fail[i] = j
        }
        var m = 0
        while (clock() < end) {
            val n = port.read(buf, 100)
            if (n < 0) throw FlipperClosed(Phase.CLI_PROMPT)
            for (i in 0 until n) {
                // Counts every byte read in this call, matched or not. 64 KiB of output without
                // the pattern aborts the wait.
                if (++seen > MAX_FLOOD) throw FlipperException(Phase.CLI_PROMPT, "too much output before prompt")
                val b = buf[i]
                while (m > 0 && b != pat[m]) m = fail[m - 1]
                if (b == pat[m]) m++
                if (m == pat.size) return buf.copyOfRange(i + 1, n)
            }
        }
        return null
    }
}
