/*
 * Lists the two saved-file kinds, each with a readable label.
 */
package com.dalrono.signal.flipper

enum class ImportKind(val label: String) {
    SUBGHZ("Sub-GHz saved file (.sub)"),
    INFRARED("Infrared saved file (.ir)")
}
