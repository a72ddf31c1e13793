/*
 * Summarises one file for import: path, kind, size, optional modification time, SubMeta or IrMeta,
 * or an error text.
 */
package com.dalrono.signal.flipper

data class FPreview(val path: String, val kind: ImportKind, val size: Long, val modifiedAt: Long?,
                    val sub: SubMeta? = null, val ir: IrMeta? = null, val error: String? = null)
