/*
 * Keeps the imported-file records as one JSON document, imports.json, in the given directory. list
 * reads and decodes the whole file, and add and delete rebuild the list from it and write it back
 * through save. A file with a newer schema, or one that cannot be parsed, sets readOnlyReason.
 * From then on save refuses to write, so the file is not overwritten with the empty list that list
 * returned. encode and decode convert between ImportedFile and its JSON form.
 */
package com.dalrono.signal.flipper

import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class ImportStore(private val dir: File) {

    private val f get() = File(dir, "imports.json")

    /**
     * Volatile so a reason set by list on one thread is visible to threads that read it.
     */
    @Volatile
    var readOnlyReason: String? = null
        private set

    companion object {
        /**
         * This is written into every saved document. Files without a schema key read as 0 and
         * still load.
         */
        const val SCHEMA = 1

        fun newId(): String = UUID.randomUUID().toString()

        fun encode(i: ImportedFile): JSONObject = JSONObject().apply {
            put("id", i.id)
            put("kind", i.kind.name)
            put("path", i.sourcePath)
            put("name", i.fileName)
            put("size", i.sizeBytes)
            put("importedAt", i.importedAt)
            // The key is left out when null, and decode's longOrNull treats a missing key the same
            // as JSON null.
            if (i.flipperModifiedAt != null) put("flipperModifiedAt", i.flipperModifiedAt)
            put("flipperName", i.flipperName)
            put("firmware", i.firmware)
            i.sub?.let {
                put("sub", JSONObject().apply {
                    put("filetype", it.filetype)
                    put("version", it.version)
                    // A null value is stored as JSON null so the key still exists, and it is read
                    // back with longOrNull.
                    put("frequencyHz", it.frequencyHz ?: JSONObject.NULL)
                    put("preset", it.preset)
                    put("protocol", it.protocol)
                    put("bits", it.bits ?: JSONObject.NULL)
                    put("isRaw", it.isRaw)
                    put("rawLines", it.rawLines)
                    put("customPresetModule", it.customPresetModule)
                })
            }
            i.ir?.let {
                put("ir", JSONObject().apply {
                    put("filetype", it.filetype)
                    put("version", it.version)
                    put("truncated", it.truncated)
                    put("buttons", JSONArray().apply {
                        it.buttons.forEach {
                            put(JSONObject().apply {
                                put("name", it.name)
                                put("type", it.type)
                                put("protocol", it.protocol)
                                put("carrierHz", it.carrierHz?.toLong() ?: JSONObject.NULL)
                            })
                        }
                    })
                })
            }
        }

        /**
         * Checking both has and isNull makes a missing key or a JSON null give null instead of
         * letting getLong throw.
         */
        private fun JSONObject.longOrNull(key: String): Long? =
            if (has(key) && !isNull(key)) getLong(key) else null

        /**
         * Missing id, kind, path or importedAt, or an unknown kind name, makes this throw. Other
         * fields fall back to empty strings, 0 or false.
         */
        fun decode(o: JSONObject): ImportedFile = ImportedFile(
            sub = o.optJSONObject("sub")?.let {
                SubMeta(
                    it.optString("filetype"), it.optString("version"),
                    it.longOrNull("frequencyHz"), it.optString("preset"),
                    it.optString("protocol"), it.longOrNull("bits")?.toInt(),
                    it.optBoolean("isRaw"), it.optInt("rawLines"),
                    it.optString("customPresetModule"),
                )
            },
            ir = o.optJSONObject("ir")?.let {
                // An ir object without a buttons array throws here, and list drops that whole
                // item.
                val arr = it.getJSONArray("buttons")
                IrMeta(
                    it.optString("filetype"), it.optString("version"),
                    List(arr.length()) { j ->
                        val b = arr.getJSONObject(j)
                        IrButton(b.optString("name"), b.optString("type"),
                            b.optString("protocol"), b.longOrNull("carrierHz"))
                    },
                    it.optBoolean("truncated"),
                )
            },
            id = o.getString("id"),
            kind = ImportKind.valueOf(o.getString("kind")),
            sourcePath = o.getString("path"),
            fileName = o.getString("name"),
            sizeBytes = o.optLong("size"),
            importedAt = o.getLong("importedAt"),
            flipperModifiedAt = o.longOrNull("flipperModifiedAt"),
            flipperName = o.optString("flipperName"),
            firmware = o.optString("firmware"),
        )
    }

    /**
     * A missing file gives an empty list without setting readOnlyReason, so the first add can
     * still save.
     */
    fun list(): List<ImportedFile> {
        if (!f.exists()) return emptyList()
        return try {
            val root = JSONObject(f.readText())
            val schema = root.optInt("schema", 0)
            // For example, schema 2 in the file against SCHEMA 1 marks the store read-only and
            // returns nothing.
            if (schema > SCHEMA) {
                readOnlyReason = "saved by a newer EzRadar (schema $schema)"
                return emptyList()
            }
            val arr = root.getJSONArray("items")
            // Each item is decoded on its own, so one bad entry is skipped and the rest still
            // load.
            List(arr.length()) { runCatching { decode(arr.getJSONObject(it)) }.getOrNull() }
                .filterNotNull()
        } catch (e: Exception) {
            readOnlyReason = "imports file unreadable: ${e.message?.take(60)}"
            emptyList()
        }
    }

    /**
     * Synchronized so read-modify-write cycles do not interleave. A record with the same id is
     * replaced and moves to the end.
     */
    @Synchronized
    fun add(i: ImportedFile) = save(list().filter { it.id != i.id } + i)

    @Synchronized
    fun delete(id: String) = save(list().filter { it.id != id })

    private fun save(items: List<ImportedFile>) {
        // This throws while the file was flagged by list.
        readOnlyReason?.let { throw IllegalStateException("not saving: $it") }
        dir.mkdirs()
        val json = JSONObject()
            .put("schema", SCHEMA)
            .put("items", JSONArray().apply { items.forEach { put(encode(it)) } })
        // The data goes to a temp file first, then it is renamed over imports.json.
        val tmp = File(dir, "imports.json.tmp")
        tmp.writeText(json.toString())
        // If the rename fails, the existing file is deleted and the rename is tried again.
        if (!tmp.renameTo(f)) {
            f.delete()
            tmp.renameTo(f)
        }
    }
}
