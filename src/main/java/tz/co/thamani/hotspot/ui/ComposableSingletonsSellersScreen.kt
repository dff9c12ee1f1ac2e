/*
 * Holds a fixed composable used as a lazy-list item when no sellers exist, drawing a 30 dp gap
 * above a dim hint.
 */
package tz.co.thamani.hotspot.ui

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import tz.co.thamani.hotspot.ui.theme.T
import tz.co.thamani.hotspot.ui.theme.grotesk

internal object ComposableSingletonsSellersScreen {
  /**
   * Typed as a LazyItemScope extension, so it can be passed straight to a lazy list's item block.
   */
  val noSellersHint:  @Composable LazyItemScope.() -> Unit = @Composable {
    Spacer(Modifier.height(30.dp))
    Text(text = "No sellers yet. Tap New to hire one \u2014 they sign into this app with the credentials you set.", color = T.textDim, fontSize = 14.sp, fontFamily = grotesk) 
  }

}
