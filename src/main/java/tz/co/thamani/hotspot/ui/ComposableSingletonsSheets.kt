/*
 * Keeps two composable placeholders for phone-number fields, each drawing a ghost-coloured
 * monospace sample prefix with an ellipsis.
 */
package tz.co.thamani.hotspot.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import tz.co.thamani.hotspot.ui.theme.T
import tz.co.thamani.hotspot.ui.theme.mono

internal object ComposableSingletonsSheets {
  val sellPhonePlaceholder:  @Composable () -> Unit = @Composable {
    Text(text = "0712\u2026", color = T.textGhost, fontFamily = mono) 
  }

  /**
   * Same text as sellPhonePlaceholder, but separate, so changing one leaves the other as is.
   */
  val linkPhonePlaceholder:  @Composable () -> Unit = @Composable {
    Text(text = "0712\u2026", color = T.textGhost, fontFamily = mono) 
  }

}
