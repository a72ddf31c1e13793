/*
 * Validates and parses Flipper text files from raw bytes. The text function rejects empty input,
 * NUL bytes, mostly garbled content or a missing Filetype header, and returns the decoded string.
 * Both parsers go through text, cap the line count, scan colon-separated key/value lines into
 * SubMeta or IrMeta, and check the Filetype value last. Every rejection throws
 * FileFormatException.
 */
package com.dalrono.signal.flipper

object FlipperFormats {
    const val MAX_TEXT = 128
    const val MAX_BUTTONS = 500
    const val MAX_LINES = 20_000

    fun text(bytes: ByteArray): String {
        if (bytes.isEmpty()) throw FileFormatException("empty file")
        if (bytes.any { it == 0.toByte() }) throw FileFormatException("binary file (contains NUL bytes)")
        val s = String(bytes, Charsets.UTF_8)
        val junk = s.count { it.code < 0x20 && it != '\n' && it != '\r' && it != '\t' } +
            s.count { it == '\uFFFD' }
        // A U+FFFD character marks bytes that were not valid UTF-8. For a 1,000-character string
        // the limit is 1000/50 + 2 = 22, so 23 control or replacement characters reject it.
        if (junk > s.length / 50 + 2) throw FileFormatException("doesn't look like a Flipper text file")
        if (!s.trimStart().startsWith("Filetype:")) throw FileFormatException("missing 'Filetype:' header")
        return s
    }

    /**
     * Trims the value, drops control characters and DEL, and caps the result at MAX_TEXT
     * characters.
     */
    private fun clip(v: String): String = v.trim()
        .filter { it.code >= 0x20 && it != '\u007F' }
        .take(MAX_TEXT)

    /**
     * Splits at the first colon and returns null when there is no colon or the key would be empty.
     * The value keeps its leading space, which clip later trims.
     */
    private fun kv(line: String): Pair<String, String>? {
        val i = line.indexOf(':')
        if (i <= 0) return null
        return line.substring(0, i).trim() to line.substring(i + 1)
    }

    fun parseSub(bytes: ByteArray): SubMeta {
        // Taking one line past the limit lets the size check detect overflow without splitting the
        // rest of the text.
        val lines = text(bytes).lineSequence().take(MAX_LINES + 1).toList()
        if (lines.size > MAX_LINES) throw FileFormatException("too many lines")
        val wanted = setOf("Filetype", "Version", "Frequency", "Preset", "Protocol", "Bit", "Custom_preset_module")
        val got = LinkedHashMap<String, String>()
        var raw = 0
        for (line in lines) {
            val (k, v) = kv(line) ?: continue
            if (k == "RAW_Data") { raw++; continue }
            // The first occurrence of each wanted key wins. RAW_Data lines are only counted, never
            // stored.
            if (k in wanted && k !in got) got[k] = clip(v)
        }
        val filetype = got["Filetype"].orEmpty()
        if (!filetype.startsWith("Flipper SubGhz")) {
            throw FileFormatException("not a Sub-GHz file (Filetype: ${filetype.take(40)})")
        }
        // A non-numeric or out-of-range frequency becomes null rather than an error.
        val freq = got["Frequency"]?.toLongOrNull()?.takeIf { it in 1..10_000_000_000 }
        return SubMeta(
            filetype, got["Version"].orEmpty(),
            freq, got["Preset"].orEmpty(), got["Protocol"].orEmpty(),
            got["Bit"]?.toIntOrNull(),
            isRaw = got["Protocol"].equals("RAW", ignoreCase = true) || filetype.contains("RAW", true),
            rawLines = raw, customPresetModule = got["Custom_preset_module"].orEmpty()
        )
    }

    fun parseIr(bytes: ByteArray): IrMeta {
        val lines = text(bytes).lineSequence().take(MAX_LINES + 1).toList()
        if (lines.size > MAX_LINES) throw FileFormatException("too many lines")
        var filetype = ""; var version = ""
        var capped = false
        val buttons = ArrayList<IrButton>()
        var cur = mutableMapOf<String, String?>()
        // Emits the pending button only if it has a name; beyond MAX_BUTTONS it sets capped
        // instead. In every case it starts a fresh map.
        fun flush() {
            if (cur["name"] == null) { cur = mutableMapOf(); return }
            if (buttons.size < MAX_BUTTONS) {
                buttons.add(IrButton(
                    cur["name"]!!, cur["type"].orEmpty(), cur["protocol"].orEmpty(),
                    cur["frequency"]?.toLongOrNull()
                ))
            } else capped = true
            cur = mutableMapOf()
        }
        for (line in lines) {
            val t = line.trim()
            // Lines starting with '#' act as separators that close the current button.
            if (t.startsWith("#")) { flush(); continue }
            val (k, v) = kv(t) ?: continue
            when (k) {
                "Filetype" -> if (filetype.isEmpty()) filetype = clip(v)
                "Version" -> if (version.isEmpty()) version = clip(v)
                "name" -> { flush(); cur["name"] = clip(v) }
                "type", "protocol", "frequency" -> cur[k] = clip(v)
            }
        }
        // Closes the last button, which has no following separator.
        flush()
        // Checked after the scan, so a header such as "IR signals file" passes while a Sub-GHz
        // file is rejected.
        if (!filetype.startsWith("IR ")) {
            throw FileFormatException("not an infrared file (Filetype: ${filetype.take(40)})")
        }
        return IrMeta(filetype, version, buttons, capped)
    }
}
