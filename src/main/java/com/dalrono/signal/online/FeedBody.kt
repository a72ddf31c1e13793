package com.dalrono.signal.online

import java.util.Locale

object FeedBody {

    /**
     * True when the body looks like an HTML page rather than feed data: it must open on a tag
     * that is a doctype or `<html`, or an `<?xml` prolog followed by `<html` early on.
     */
    fun looksLikeHtml(body: ByteArray): Boolean {
        var i = 0
        // Only the first 256 bytes are scanned for leading whitespace; an empty or all-whitespace
        // prefix gives false.
        val n = minOf(body.size, 256)
        while (i < n && body[i].toInt().toChar().isWhitespace()) i++
        if (i >= n) return false
        // Must open on a tag.
        if (body[i].toInt() != '<'.code) return false
        // Bytes map one-to-one under ISO-8859-1; lowercasing lets "<!DOCTYPE" and "<HTML" match.
        val head = String(body.copyOfRange(i, minOf(body.size, i + 64)), Charsets.ISO_8859_1).lowercase(Locale.ROOT)
        if (head.startsWith("<!doctype") || head.startsWith("<html")) return true
        if (head.startsWith("<?xml")) {
            // An XML prolog counts as HTML only when "<html" appears in the first 512 bytes.
            return String(body, 0, minOf(body.size, 512), Charsets.ISO_8859_1).lowercase(Locale.ROOT).contains("<html")
        }
        return false
    }

    /**
     * True when a 400/401/403 response body reports an invalid or missing key.
     */
    fun isInvalidKey(code: Int, body: ByteArray): Boolean {
        // Other status codes never count, even when the body mentions a key.
        if (code !in listOf(400, 401, 403)) return false
        val b = String(body, Charsets.UTF_8).lowercase(Locale.ROOT)
        return "invalid key" in b || "missing subscription key" in b || ("access denied" in b && "key" in b)
    }
}
