/*
 * Builds the app's dark Material theme from the tokens in T. Two variable font families feed a
 * custom typography, and a fixed dark color scheme maps the tokens to Material roles. ThamaniTheme
 * wraps content in MaterialTheme and paints the system bars black. Screen content placed inside
 * ThamaniTheme reads these colors and text styles through MaterialTheme.
 */
package tz.co.thamani.hotspot.ui.theme

import android.app.Activity
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.ExperimentalTextApi
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import tz.co.thamani.hotspot.R

// Display / UI grotesk (Space Grotesk VF) and a monospace for data labels.
// Both are variable fonts bundled under res/font; the weight axis is set
// explicitly for each declared weight.

@OptIn(ExperimentalTextApi::class)
private fun Int.vfont(w: FontWeight): Font = Font(
    resId = this, weight = w,
    variationSettings = FontVariation.Settings(FontVariation.weight(w.weight))
)

/**
 * Each entry uses the same font file at a different weight, so a text style asking for
 * FontWeight.Medium (500) gets that file drawn with its weight axis at 500.
 */
val grotesk = FontFamily(
    R.font.space_grotesk.vfont(FontWeight.Light),
    R.font.space_grotesk.vfont(FontWeight.Normal),
    R.font.space_grotesk.vfont(FontWeight.Medium),
    R.font.space_grotesk.vfont(FontWeight.Bold),
)
/**
 * Unlike grotesk there is no Light entry, so only Normal, Medium and Bold have an exact match
 * here.
 */
val mono = FontFamily(
    R.font.jetbrains_mono.vfont(FontWeight.Normal),
    R.font.jetbrains_mono.vfont(FontWeight.Medium),
    R.font.jetbrains_mono.vfont(FontWeight.Bold),
)

/**
 * Plain surfaces share the pure black background, and the lighter T.surface comes in only through
 * surfaceVariant. Content drawn on accent or error fills is black.
 */
private val Colors = darkColorScheme(
    primary = T.accent, onPrimary = Color.Black,
    primaryContainer = T.surfaceHi, onPrimaryContainer = T.accent,
    secondary = T.accent, onSecondary = Color.Black,
    tertiary = T.warn,
    background = T.bg, onBackground = T.text,
    surface = T.bg, onSurface = T.text,
    surfaceVariant = T.surface, onSurfaceVariant = T.textDim,
    outline = T.rule,
    error = T.fault, onError = Color.Black,
)

/**
 * Starts from Material defaults, so styles not listed here (for example displaySmall or
 * labelLarge) keep the default font rather than grotesk.
 */
private val V4Typography = Typography().let { t ->
    t.copy(
        displayLarge = t.displayLarge.copy(fontFamily = grotesk, fontWeight = FontWeight.Light, fontSize = 64.sp, letterSpacing = (-2).sp),
        displayMedium = t.displayMedium.copy(fontFamily = grotesk, fontWeight = FontWeight.Light, fontSize = 44.sp, letterSpacing = (-1).sp),
        headlineMedium = t.headlineMedium.copy(fontFamily = grotesk, fontWeight = FontWeight.Light, fontSize = 30.sp),
        titleLarge = t.titleLarge.copy(fontFamily = grotesk, fontWeight = FontWeight.Normal, fontSize = 26.sp),
        titleMedium = t.titleMedium.copy(fontFamily = grotesk, fontWeight = FontWeight.Medium),
        titleSmall = t.titleSmall.copy(fontFamily = grotesk, fontWeight = FontWeight.Medium),
        bodyLarge = t.bodyLarge.copy(fontFamily = grotesk),
        bodyMedium = t.bodyMedium.copy(fontFamily = grotesk),
        bodySmall = t.bodySmall.copy(fontFamily = mono, fontSize = 12.sp),
        labelMedium = t.labelMedium.copy(fontFamily = mono, fontWeight = FontWeight.Medium, fontSize = 10.sp, letterSpacing = 1.6.sp),
        labelSmall = t.labelSmall.copy(fontFamily = mono, fontWeight = FontWeight.Normal, fontSize = 10.sp, letterSpacing = 1.2.sp),
    )
}

@Composable
fun ThamaniTheme(content: @Composable () -> Unit) {
    val view = LocalView.current
    // Edit mode covers layout previews, where there is no real Activity window to change.
    if (!view.isInEditMode) {
        // SideEffect runs after each successful composition, so the bar colors are set again on
        // every recomposition.
        SideEffect {
            // The cast needs the view's context to be the Activity itself.
            val w = (view.context as Activity).window
            w.statusBarColor = T.bg.toArgb()
            w.navigationBarColor = T.bg.toArgb()
            // False keeps the status bar icons light so they stay visible on the black bar.
            WindowCompat.getInsetsController(w, view).isAppearanceLightStatusBars = false
        }
    }
    MaterialTheme(colorScheme = Colors, typography = V4Typography, content = content)
}
