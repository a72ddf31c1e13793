/*
 * Value record of an IR file's type, version, button list and truncation flag.
 */
package com.dalrono.signal.flipper

data class IrMeta(
    val filetype: String,
    val version: String,
    val buttons: List<IrButton>,
    val truncated: Boolean,
)
