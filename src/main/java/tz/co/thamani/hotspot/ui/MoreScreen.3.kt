package tz.co.thamani.hotspot.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tz.co.thamani.hotspot.data.Account
import tz.co.thamani.hotspot.ui.theme.T
import tz.co.thamani.hotspot.ui.theme.mono

// Lazy list items of the More hub and its sign-out section. Each menu row
// reports its key through the open callback.
private fun LazyListScope.supportItem(account: Account, onOpen: (String) -> Unit) {
  item {
    MenuRow(
      title = "Support",
      sub = if (account.isSales) "Look up your customer · resend a code"
      else "Customer lookup · pending · resend SMS",
      onClick = { onOpen("support") },
    )
  }
}

/**
 * Each row passes a fixed key to onOpen, and that string is all the callback receives, so keys
 * must stay distinct for rows to be told apart.
 */
private fun LazyListScope.sellersItem(onOpen: (String) -> Unit) {
  item {
    MenuRow("Sellers", "Sales team · hire · commission", onClick = { onOpen("sellers") })
  }
}

private fun LazyListScope.floatItem(onOpen: (String) -> Unit) {
  item {
    MenuRow("Float", "Cash your agents hold · settle", onClick = { onOpen("float") })
  }
}

private fun LazyListScope.billingItem(onOpen: (String) -> Unit) {
  item {
    MenuRow("Billing", "What you owe the platform · pay invoices", onClick = { onOpen("billing") })
  }
}

private fun LazyListScope.activityItem(onOpen: (String) -> Unit) {
  item {
    MenuRow("Activity", "Live notification feed", onClick = { onOpen("activity") })
  }
}

private fun LazyListScope.usageItem(onOpen: (String) -> Unit) {
  item {
    MenuRow("Usage", "What customers use Wi-Fi for", onClick = { onOpen("usage") })
  }
}

private fun LazyListScope.operatorsItem(onOpen: (String) -> Unit) {
  item {
    MenuRow("Operators", "All tenants", onClick = { onOpen("operators") })
  }
}

/**
 * Spacer, button and footer share one lazy item, so they scroll together and the 24 dp gap always
 * stays above the button.
 */
private fun LazyListScope.signOutItem(onSignOut: () -> Unit) {
  item {
    Spacer(Modifier.height(24.dp))
    GhostButton(
      text = "Sign out",
      onClick = onSignOut,
      modifier = Modifier.fillMaxWidth(),
      color = T.fault,
      leading = Icons.AutoMirrored.Filled.Logout,
    )
    Spacer(Modifier.height(8.dp))
    // The version shown is part of this literal and changes only when the text is edited.
    Text(
      text = "REVOKES THIS TOKEN ONLY · BUILD v1.0.0 (1)",
      modifier = Modifier.fillMaxWidth(),
      color = T.textGhost,
      fontSize = 9.sp,
      fontFamily = mono,
      textAlign = TextAlign.Center,
    )
  }
}
