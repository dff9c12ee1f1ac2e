package tz.co.thamani.hotspot.ui.theme

import androidx.compose.ui.graphics.Color

/** Tonal tokens — pure black background for AMOLED. */
object T {
    val Bg = Color(0xFF000000)
    val Surface = Color(0xFF131518)
    val SurfaceHi = Color(0xFF1A1D22)
    /**
     * Rule and text tones are white at partial alpha, so they lighten whatever surface they sit
     * on.
     */
    val Rule = Color.White.copy(alpha = 0.08f)
    val RuleStrong = Color.White.copy(alpha = 0.16f)
    val Accent = Color(0xFF6E8BFF)
    val Warn = Color(0xFFFFB454)     // muted amber
    val Fault = Color(0xFFFF6B5E)    // muted coral
    val Ok = Color(0xFF7ED9A7)
    val Text = Color(0xFFFFFFFF)
    val TextDim = Color.White.copy(alpha = 0.6f)
    val TextFaint = Color.White.copy(alpha = 0.4f)
    val TextGhost = Color.White.copy(alpha = 0.28f)
}
