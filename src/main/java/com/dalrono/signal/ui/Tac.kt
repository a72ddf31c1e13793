/*
 * Gathers shared colour and font constants in one singleton, so composables refer to them by name
 * instead of repeating literals.
 */
package com.dalrono.signal.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily

// Dark UI palette and monospace font.
object Tac {
    /**
     * Every colour is written as ARGB with a 0xFF alpha byte, so all are fully opaque.
     */
    val bg      = Color(0xFF05090A)
    val panel   = Color(0xFF0B1512)
    val panel2  = Color(0xFF10201A)
    val grid    = Color(0xFF1C3B2E)
    val green   = Color(0xFF39FF88)
    val greenDim= Color(0xFF1F8F52)
    val amber   = Color(0xFFFFB000)
    val cyan    = Color(0xFF4FC3F7)
    val magenta = Color(0xFFE070FF)
    val red     = Color(0xFFFF4D4D)
    val violet  = Color(0xFFC39BFF)
    val gray    = Color(0xFF8A9A92)
    val text    = Color(0xFFD6F5E3)
    /**
     * Uses the platform's generic monospace family rather than a bundled font file.
     */
    val mono    = FontFamily.Monospace
}
