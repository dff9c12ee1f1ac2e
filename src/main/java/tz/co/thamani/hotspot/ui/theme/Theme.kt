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

private fun Int.vfont(w: FontWeight): Font = Font(
    resId = this, weight = w,
    variationSettings = FontVariation.Settings(FontVariation.weight(w.weight))
)

val Grotesk = FontFamily(
    R.font.space_grotesk.vfont(FontWeight.Light),
    R.font.space_grotesk.vfont(FontWeight.Normal),
    R.font.space_grotesk.vfont(FontWeight.Medium),
    R.font.space_grotesk.vfont(FontWeight.Bold),
)
val Mono = FontFamily(
    R.font.jetbrains_mono.vfont(FontWeight.Normal),
    R.font.jetbrains_mono.vfont(FontWeight.Medium),
    R.font.jetbrains_mono.vfont(FontWeight.Bold),
)

/**
 * Surface maps to the pure black background, so Material surfaces render black; the lifted grey
 * comes through surfaceVariant.
 */
private val Colors = darkColorScheme(
    primary = T.Accent, onPrimary = Color.Black,
    primaryContainer = T.SurfaceHi, onPrimaryContainer = T.Accent,
    secondary = T.Accent, onSecondary = Color.Black,
    tertiary = T.Warn,
    background = T.Bg, onBackground = T.Text,
    surface = T.Bg, onSurface = T.Text,
    surfaceVariant = T.Surface, onSurfaceVariant = T.TextDim,
    outline = T.Rule,
    error = T.Fault, onError = Color.Black,
)

/**
 * Starts from Material defaults, so styles not listed here (for example displaySmall or
 * labelLarge) keep the default font rather than Grotesk.
 */
private val V4Typography = Typography().let { t ->
    t.copy(
        displayLarge = t.displayLarge.copy(fontFamily = Grotesk, fontWeight = FontWeight.Light, fontSize = 64.sp, letterSpacing = (-2).sp),
        displayMedium = t.displayMedium.copy(fontFamily = Grotesk, fontWeight = FontWeight.Light, fontSize = 44.sp, letterSpacing = (-1).sp),
        headlineMedium = t.headlineMedium.copy(fontFamily = Grotesk, fontWeight = FontWeight.Light, fontSize = 30.sp),
        titleLarge = t.titleLarge.copy(fontFamily = Grotesk, fontWeight = FontWeight.Normal, fontSize = 26.sp),
        titleMedium = t.titleMedium.copy(fontFamily = Grotesk, fontWeight = FontWeight.Medium),
        titleSmall = t.titleSmall.copy(fontFamily = Grotesk, fontWeight = FontWeight.Medium),
        bodyLarge = t.bodyLarge.copy(fontFamily = Grotesk),
        bodyMedium = t.bodyMedium.copy(fontFamily = Grotesk),
        bodySmall = t.bodySmall.copy(fontFamily = Mono, fontSize = 12.sp),
        labelMedium = t.labelMedium.copy(fontFamily = Mono, fontWeight = FontWeight.Medium, fontSize = 10.sp, letterSpacing = 1.6.sp),
        labelSmall = t.labelSmall.copy(fontFamily = Mono, fontWeight = FontWeight.Normal, fontSize = 10.sp, letterSpacing = 1.2.sp),
    )
}

@Composable
fun ThamaniTheme(content: @Composable () -> Unit) {
    val view = LocalView.current
    // Previews have no Activity window, so the bar styling is skipped there.
    if (!view.isInEditMode) {
        // SideEffect runs after every successful composition, so the bar colours are re-applied on
        // each recomposition.
        SideEffect {
            // Requires the view's context to be the Activity itself.
            val w = (view.context as Activity).window
            w.statusBarColor = T.Bg.toArgb()
            w.navigationBarColor = T.Bg.toArgb()
            // Light status bar icons are kept so they stay readable on the black bar.
            WindowCompat.getInsetsController(w, view).isAppearanceLightStatusBars = false
        }
    }
    MaterialTheme(colorScheme = Colors, typography = V4Typography, content = content)
}
