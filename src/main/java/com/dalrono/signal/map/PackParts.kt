package com.dalrono.signal.map

import java.io.InputStream

import org.json.JSONObject

object PackParts {
    /** The magic a framed pack part starts with. */
    const val MAGIC = "SGPP"

    /** What a pack file is, told apart by its four magic bytes. */
    enum class Type { WHOLE_PACK, PART, OTHER }

    /**
     * Only exact four-byte ASCII matches count; other lengths or non-ASCII bytes give OTHER.
     */
    fun typeOf(first4: ByteArray): Type =
        when (String(first4, Charsets.US_ASCII)) {
            "SGPK" -> Type.WHOLE_PACK
            MAGIC -> Type.PART
            else -> Type.OTHER
        }

    /** Read exactly n bytes; throws PackPartException if the stream ends first. */
    private fun readFully(inp: InputStream, n: Int): ByteArray {
        val buf = ByteArray(n)
        var got = 0
        // The read loops because a single read may return fewer bytes than asked.
        while (got < n) {
            val r = inp.read(buf, got, n - got)
            if (r < 0) throw PackPartException("File ends too early.")
            got += r
        }
        return buf
    }

    fun readHeader(inp: InputStream): PartHeader {
        // Prefix layout is one version byte, then a four-byte header length.
        val head = readFully(inp, 5)
        if (head[0].toInt() != 1) {
            throw PackPartException(
                "Pack part version ${head[0]} isn't supported by this "
                    + "EzRadar version."
            )
        }
        // Little-endian u32 header length.
        val hlen = (head[1].toInt() and 0xff) or ((head[2].toInt() and 0xff) shl 8) or
            ((head[3].toInt() and 0xff) shl 16) or ((head[4].toInt() and 0xff) shl 24)
        // For example, bytes 10 01 00 00 give 272. A top byte of 0x80 or more makes hlen negative,
        // which also fails this range.
        if (hlen !in 2..65536) throw PackPartException("Damaged pack part header.")
        val obj = runCatching { JSONObject(String(readFully(inp, hlen), Charsets.UTF_8)) }
            .getOrElse {
                throw PackPartException("Damaged pack part header.")
            }
        if (obj.optString("kind") != "california-detail-part") {
            throw PackPartException(
                "This file isn't a part of the California detail pack."
            )
        }
        // Sanity checks on the part numbering, the byte range and the checksum.
        val h = runCatching { PartHeader.fromJson(obj) }.getOrElse {
            throw PackPartException("Damaged pack part header.")
        }
        // A part must lie wholly inside the total, with offset + bytes <= totalBytes, and the
        // checksum must be 64 lowercase hex digits.
        if (h.parts !in 1..64 || h.part !in 1..h.parts || h.bytes <= 0
            || h.offset < 0 || h.offset + h.bytes > h.totalBytes
            || !Regex("[0-9a-f]{64}").matches(h.totalSha256)
        ) {
            throw PackPartException("Damaged pack part header.")
        }
        return h
    }

    fun hex(b: ByteArray): String = buildString {
        // Bytes 0x0a and 0xff give "0aff", in lowercase like the totalSha256 check.
        for (x in b) append("%02x".format(x))
    }

}
