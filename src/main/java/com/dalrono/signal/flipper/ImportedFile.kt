/*
 * Immutable record of one imported file's source path, name, size, timestamps, Flipper name and
 * firmware, with optional sub or ir metadata.
 */
package com.dalrono.signal.flipper

data class ImportedFile(
    val id: String,
    val kind: ImportKind,
    val sourcePath: String,
    val fileName: String,
    val sizeBytes: Long,
    val importedAt: Long,
    val flipperModifiedAt: Long?,
    val flipperName: String,
    val firmware: String,
    val sub: SubMeta? = null,
    val ir: IrMeta? = null,
)
