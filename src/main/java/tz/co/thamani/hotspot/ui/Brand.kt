/*
 * Draws the brand pieces in Compose: an arc-shaped signal mark on a Canvas, a two-line text
 * wordmark, and a full-screen splash that stacks them. SplashScreen passes its restoring flag to
 * BrandMark as pulse, so one flag turns on both the arc animation and the connecting lines under
 * the version text. Theme colours come from T, and text uses the grotesk and mono families.
 */
package tz.co.thamani.hotspot.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tz.co.thamani.hotspot.ui.theme.T
import tz.co.thamani.hotspot.ui.theme.grotesk
import tz.co.thamani.hotspot.ui.theme.mono

/** The signal-arcs mark: four arcs above a white hub dot, the innermost in the
 *  accent colour. pulse=true cycles the outer arcs' brightness over 1600ms. */
@Composable
fun BrandMark(size: Dp, modifier: Modifier = Modifier, pulse: Boolean = false) {
    // p rises linearly from 0 to 1 over each 1600ms and then jumps back to 0; because it is read
    // inside the Canvas lambda, the mark is redrawn as it changes.
    val inf = rememberInfiniteTransition(label = "mark")
    val p by inf.animateFloat(
        0f, 1f,
        infiniteRepeatable(tween(1600, easing = LinearEasing), RepeatMode.Restart),
        label = "p",
    )
    Canvas(modifier.size(size)) {
        fun ringAlpha(idx: Int, base: Float): Float {
            if (!pulse) return base
            // Peak ring follows progress; off-peaks dim.
            val peakRing = (p * 4f).let { ((it - idx + 4f) % 4f) }
            // peakRing is how many quarter-cycles the sweep has moved past this ring, and the +4
            // keeps the dividend positive for %. Alpha falls linearly from base at peakRing 0 to a
            // quarter of base near 4. Example: idx 3, base 0.22, p 0.75 gives peakRing 0 and alpha
            // 0.22; at p 0, peakRing is 1 and alpha is 0.22 × 0.8125 ≈ 0.179.
            return base * (1f - peakRing / 4f) * 0.75f + base * 0.25f
        }
        // Use the smaller dimension as the unit so the mark scales to a square
        // bounding box.
        val u = this.size.minDimension / 88f
        // Coordinates are in an 88-unit design square with the hub at (44, 64), so the outer arc
        // of radius 32 reaches up to y 32 and spans x 12 to 76, all scaled by u.
        val cx = u * 44f; val cy = u * 64f
        fun arc(r: Float, c: Color, sw: Float) {
            // Starting at 180° and sweeping 180° clockwise draws the upper half of the circle;
            // radius and stroke width are given in design units and multiplied by u here.
            drawArc(
                color = c,
                startAngle = 180f, sweepAngle = 180f,
                useCenter = false,
                topLeft = Offset(cx - r * u, cy - r * u),
                size = Size(r * 2f * u, r * 2f * u),
                style = Stroke(width = sw * u, cap = StrokeCap.Round),
            )
        }
        // Ring indices 1 to 3 peak at p 0.25, 0.5 and 0.75, so the bright band moves outward from
        // the r16 arc to the r32 arc. The accent arc gets no ringAlpha and never pulses.
        arc(32f, Color.White.copy(alpha = ringAlpha(3, 0.22f)), 1.6f)
        arc(24f, Color.White.copy(alpha = ringAlpha(2, 0.45f)), 1.6f)
        arc(16f, Color.White.copy(alpha = ringAlpha(1, 0.75f)), 1.7f)
        arc(8f,  T.accent, 1.9f)
        drawCircle(Color.White, radius = u * 3.2f, center = Offset(cx, cy))
    }
}

/** Split wordmark: "THAMANI" big, "HOTSPOT" small mono beneath. */
@Composable
fun Wordmark(modifier: Modifier = Modifier) {
    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        Text("THAMANI", fontSize = 30.sp, color = T.text, fontWeight = FontWeight.Light,
             fontFamily = grotesk, letterSpacing = 8.sp)
        Text("HOTSPOT", fontSize = 11.sp, color = T.textFaint, fontFamily = mono,
             letterSpacing = 6.sp, modifier = Modifier.padding(start = 3.dp))
    }
}

/** Boot splash: brand mark, wordmark and version line; shows a connecting
 *  status while restoring. */
@Composable
fun SplashScreen(restoring: Boolean) {
    Box(Modifier.fillMaxSize().background(T.bg), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            BrandMark(size = 96.dp, pulse = restoring)
            Spacer(Modifier.height(22.dp))
            Wordmark()
            Spacer(Modifier.height(14.dp))
            Text("v1.0.0 · api/v1", fontSize = 10.sp, color = T.textGhost,
                 fontFamily = mono, letterSpacing = 1.5.sp)
            // When restoring is false this block is left out rather than hidden, so the column is
            // shorter and re-centres in the Box.
            if (restoring) {
                Spacer(Modifier.height(30.dp))
                Row(horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                    Text("CONNECTING…", fontSize = 10.sp, color = T.textFaint,
                         fontFamily = mono, letterSpacing = 1.5.sp)
                }
                Spacer(Modifier.height(4.dp))
                Text("token · keystore · q=me", fontSize = 9.sp, color = T.textGhost, fontFamily = mono)
            }
        }
    }
}
