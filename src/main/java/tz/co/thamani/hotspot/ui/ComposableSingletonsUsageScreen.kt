/*
 * Holds fixed pieces of the usage screen as composable lambdas kept in fields of one object, so
 * each is built once and the same instance is handed to every caller. usageBody passes a
 * SitesUsage straight to UsageBody. The other four take LazyItemScope as receiver, so they fill
 * item slots of a lazy list, each placing a section label or note after spacing.
 */
package tz.co.thamani.hotspot.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tz.co.thamani.hotspot.data.SitesUsage
import tz.co.thamani.hotspot.ui.theme.T
import tz.co.thamani.hotspot.ui.theme.mono

internal object ComposableSingletonsUsageScreen {
  // Stable cached composable lambda values used by UsageScreen.

  @JvmField
  val usageBody: @Composable (SitesUsage) -> Unit = { s -> UsageBody(s) }

  /**
   * The spacers give 16 dp above the label and 4 dp below it, while the two later headers use 8 dp
   * below.
   */
  @JvmField
  val perDeviceHeader: @Composable LazyItemScope.() -> Unit = {
      Spacer(Modifier.height(16.dp)); MicroLabel("PER DEVICE"); Spacer(Modifier.height(4.dp))
  }

  @JvmField
  val topAppsHeader: @Composable LazyItemScope.() -> Unit = {
      Spacer(Modifier.height(16.dp)); MicroLabel("TOP APPS · by traffic"); Spacer(Modifier.height(8.dp))
  }

  @JvmField
  val topDomainsHeader: @Composable LazyItemScope.() -> Unit = {
      Spacer(Modifier.height(16.dp)); MicroLabel("TOP DOMAINS · by popularity"); Spacer(Modifier.height(8.dp))
  }

  @JvmField
  val privacyNote: @Composable LazyItemScope.() -> Unit = {
      Spacer(Modifier.height(20.dp))
      Text("Per-site popularity from the router's shared DNS cache — never per-customer history, and full URLs are invisible (HTTPS).",
          color = T.textGhost, fontFamily = mono, fontSize = 10.sp)
  }
}
