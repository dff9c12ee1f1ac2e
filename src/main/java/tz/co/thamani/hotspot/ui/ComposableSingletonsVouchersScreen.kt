/*
 * Keeps fixed pieces of the vouchers screen as composable lambdas in fields of one object, so the
 * same instances are reused on each call. byPackageHeader and noVouchers take LazyItemScope as
 * receiver to fill lazy-list item slots. The search placeholder and icon take no receiver or
 * parameters.
 */
package tz.co.thamani.hotspot.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tz.co.thamani.hotspot.ui.theme.T
import tz.co.thamani.hotspot.ui.theme.mono

internal object ComposableSingletonsVouchersScreen {
  // Stable cached composable lambda values used by VouchersScreen.

  @JvmField
  val byPackageHeader: @Composable LazyItemScope.() -> Unit = {
      MicroLabel("BY PACKAGE"); Spacer(Modifier.height(6.dp))
  }

  @JvmField
  val searchPlaceholder: @Composable () -> Unit = { Text("search code, phone, order, package",
      color = T.textGhost, fontFamily = mono, fontSize = 12.sp) }

  /**
   * The null content description means accessibility services read no text for this icon.
   */
  @JvmField
  val searchIcon: @Composable () -> Unit = { Icon(Icons.Default.Search, null, Modifier.size(18.dp), tint = T.textFaint) }

  @JvmField
  val noVouchers: @Composable LazyItemScope.() -> Unit = { EmptyState("No vouchers.") }
}
