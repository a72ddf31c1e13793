package com.dalrono.signal.online

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.zip.GZIPInputStream

/**
 * Returns the body as UTF-8 text. Bodies starting with the gzip magic bytes
 * 1f 8b are decompressed first, with the decompressed size capped.
 */
@Throws(IOException::class)
fun bodyText(body: ByteArray): String {
    // Bodies without the gzip magic bytes, including those under two bytes, are decoded as they
    // are.
    return if (body.size >= 2 &&
        body[0] == 0x1f.toByte() && body[1] == 0x8b.toByte()
    ) {
        GZIPInputStream(ByteArrayInputStream(body)).use { gz ->
            val out = ByteArrayOutputStream()
            val buf = ByteArray(16_384)
            var total = 0
            while (true) {
                val n = gz.read(buf)
                if (n < 0) break
                total += n
                // Caps decompressed output at 12 MiB (12,582,912 bytes), so a small gzip body
                // cannot exhaust memory.
                if (total > HttpsTransport.MAX_BYTES) throw IOException("Response too large")
                out.write(buf, 0, n)
            }
            out.toByteArray().toString(Charsets.UTF_8)
        }
    } else {
        body.toString(Charsets.UTF_8)
    }
}
