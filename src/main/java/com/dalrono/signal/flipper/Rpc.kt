package com.dalrono.signal.flipper

/**
 * High-level builders/parsers for the Flipper RPC messages EzRadar uses, on
 * top of the framed [PbWriter]/[PbReader] codec.
 */
internal object Rpc {

    // ---- framing ----------------------------------------------------------

    /** Build the body of a request Main message carrying [content] = [body]. */
    fun encodeMain(
        commandId: Long,
        content: Int,
        body: ByteArray = ByteArray(0),
    ): ByteArray {
        // Runs before anything is built, so a disallowed content field throws
        // IllegalArgumentException and no bytes are produced.
        RpcAllow.check(content)
        // Field 1 = command id, then the oneof content field.
        return PbWriter().uint(F.COMMAND_ID, commandId)
            .message(content, body)
            .toByteArray()
    }

    /** Length-prefix a serialised Main message. */
    fun frame(main: ByteArray): ByteArray = PbWriter.varintBytes(main.size.toLong()) + main

    /**
     * Parse a response Main message. Finds the oneof content field
     * (`>= 4`, length-delimited) and the scalar header fields 1..3 (varints).
     */
    fun decodeMain(b: ByteArray): MainMsg {
        // Absent header fields decode as 0 or false, and an absent content field leaves content 0
        // with an empty payload.
        var cmd = 0L
        var status = 0
        var hasNext = false
        var content = 0
        var payload = ByteArray(0)
        // A repeated field overwrites the earlier value, so the last occurrence wins, including
        // when several content fields are present.
        for (f in PbReader.fields(b)) {
            when {
                f.field == F.COMMAND_ID && f.wire == 0 -> cmd = f.num
                f.field == F.COMMAND_STATUS && f.wire == 0 ->
                    status = f.num.toInt()
                f.field == F.HAS_NEXT && f.wire == 0 ->
                    hasNext = f.num != 0L
                // Only length-delimited fields count as content; a varint at field 4 or above is
                // ignored.
                f.wire == 2 && f.field >= 4 -> {
                    content = f.field
                    payload = f.bytes!!
                }
            }
        }
        return MainMsg(cmd, status, hasNext, content, payload)
    }

    // ---- per-content request bodies --------------------------------------

    /** Ping request body: [data] as bytes field 1. */
    fun ping(data: ByteArray): ByteArray =
        PbWriter().bytes(1, data).toByteArray()

    /** String-field-1 message (e.g. a path). */
    fun path(p: String): ByteArray =
        PbWriter().string(1, p).toByteArray()

    /** Read bytes field 1 from a body; empty if absent. */
    fun bytesField1(b: ByteArray): ByteArray {
        // Returns the first matching field, unlike the decoders below, where the last one wins.
        for (f in PbReader.fields(b)) {
            if (f.field == 1 && f.wire == 2) {
                return f.bytes ?: ByteArray(0)
            }
        }
        return ByteArray(0)
    }

    /** Read the (key, value) string fields 1 and 2 of a key/value entry. */
    fun keyValue(b: ByteArray): Pair<String, String> {
        // A missing key or value comes back as an empty string rather than failing.
        var key = ""
        var value = ""
        for (f in PbReader.fields(b)) {
            if (f.wire == 2) {
                if (f.field == 1) {
                    key = f.bytes!!.toString(Charsets.UTF_8)
                }
                if (f.field == 2) {
                    value = f.bytes!!.toString(Charsets.UTF_8)
                }
            }
        }
        return key to value
    }

    /** Read the varint fields 1 and 2 of a version body. */
    fun version(b: ByteArray): Pair<Long, Long> {
        var orientation = 0L
        var sub = 0L
        for (f in PbReader.fields(b)) {
            if (f.wire == 0) {
                if (f.field == 1) {
                    orientation = f.num
                }
                if (f.field == 2) {
                    sub = f.num
                }
            }
        }
        return orientation to sub
    }

    /**
     * Decode a single `File` message from a list body:
     * `type`=1 (1=DIR), `name`=2, `size`=3, `data`=4.
     */
    fun file(b: ByteArray): RemoteFile {
        var isDir = false
        var name = ""
        var size = 0L
        var data = ByteArray(0)
        for (f in PbReader.fields(b)) {
            when {
                // Only type 1 marks a directory; every other value, including an absent type, is
                // treated as a file.
                f.field == F.FILE_TYPE && f.wire == 0 -> isDir = f.num.toInt() == 1
                f.field == F.FILE_NAME && f.wire == 2 -> name = f.bytes!!.toString(Charsets.UTF_8)
                f.field == F.FILE_SIZE && f.wire == 0 -> size = f.num
                f.field == F.FILE_DATA && f.wire == 2 -> data = f.bytes!!
            }
        }
        return RemoteFile(name, isDir, size, data)
    }

    /** Decode all `file` entries of a list body (repeated field 1). */
    fun files(listBody: ByteArray): List<RemoteFile> =
        PbReader.fields(listBody)
            .filter { it.field == 1 && it.wire == 2 }
            .map { file(it.bytes!!) }

    /** Extract the timestamp (field 1, varint) from a timestamp response body. */
    fun timestamp(b: ByteArray): Long {
        // An absent field also yields 0, so a missing timestamp cannot be told apart from a zero
        // one.
        for (f in PbReader.fields(b)) {
            if (f.field == 1 && f.wire == 0) {
                return f.num
            }
        }
        return 0L
    }
}
