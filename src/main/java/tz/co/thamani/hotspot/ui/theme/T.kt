/*
 * Fixed color tokens for the dark theme: a pure black base, two slightly raised surfaces, an
 * accent, status hues, and text and rule tones.
 */
package tz.co.thamani.hotspot.ui.theme

import androidx.compose.ui.graphics.Color

/** Tonal tokens — pure black background for AMOLED. */
object T {
    val bg = Color(0xFF000000)
    val surface = Color(0xFF131518)
    val surfaceHi = Color(0xFF1A1D22)
    /**
     * Rules and the dimmer text tones are translucent white, so how they look shifts with the
     * surface beneath them.
     */
    val rule = Color.White.copy(alpha = 0.08f)
    val ruleStrong = Color.White.copy(alpha = 0.16f)
    val accent = Color(0xFF6E8BFF)
    val warn = Color(0xFFFFB454)     // muted amber
    val fault = Color(0xFFFF6B5E)    // muted coral
    val ok = Color(0xFF7ED9A7)
    val text = Color(0xFFFFFFFF)
    val textDim = Color.White.copy(alpha = 0.6f)
    val textFaint = Color.White.copy(alpha = 0.4f)
    val textGhost = Color.White.copy(alpha = 0.28f)
}
