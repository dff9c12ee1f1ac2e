package tz.co.thamani.hotspot.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import tz.co.thamani.hotspot.data.Account
import tz.co.thamani.hotspot.data.AppApi
import tz.co.thamani.hotspot.ui.theme.T

/**
 * Places a back-arrow header above body, with the caller's modifier on the outer column.
 */
@Composable
private fun SubScreen(kicker: String, title: String, onBack: () -> Unit, modifier: Modifier, body: @Composable () -> Unit) {
    Column(modifier) {
        // The start inset is 12dp because the back icon adds 8dp of its own padding, so the arrow
        // glyph sits at 12 + 8 = 20dp, matching the end inset.
        Row(Modifier.fillMaxWidth().padding(start = 12.dp, end = 20.dp, top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // clickable comes before padding, so the 8dp padding counts as part of the tap area.
            Icon(
                Icons.AutoMirrored.Filled.KeyboardArrowLeft, "Back",
                Modifier.clickable(onClick = onBack).padding(8.dp), tint = T.textDim
            )
            Column {
                MicroLabel(kicker)
                Text(title, color = T.text, style = MaterialTheme.typography.titleLarge)
            }
        }
        Spacer(Modifier.height(4.dp))
        body()
    }
}

// ── Hub ──────────────────────────────────────────────────────────────────────

@Composable
private fun MoreHub(
    api: AppApi, account: Account, onOpen: (String) -> Unit, onSignOut: () -> Unit,
    modifier: Modifier,
) {
    // The two values give 20dp horizontal and 8dp vertical padding around the list.
    LazyColumn(modifier, contentPadding = PaddingValues(20.dp, 8.dp)) {
        item { MicroLabel("Reconciliation") }
        item {
            Tile(
                Icons.Filled.CheckCircle, "Reconcile payments", "Matching history with status",
                onClick = { onOpen("matching") },
            )
        }

        item { Spacer(Modifier.height(12.dp)); MicroLabel("Account") }
        item {
            Tile(Icons.Filled.AccountBalanceWallet, "Wallet", onClick = { onOpen("wallet") })
        }

        item { Spacer(Modifier.height(12.dp)); MicroLabel("Layout") }
        item {
            Tile(
                Icons.Filled.GridView, "Customise Home cards",
                "Reorder or hide Home cards. Same set works on web (hotspot.example) — saved to your account.",
                onClick = { onOpen("hub_settings") },
            )
        }

        // The larger 20dp gap sets sign-out apart from the tiles above.
        item { Spacer(Modifier.height(20.dp)); MicroLabel("Account") }
        item {
            Tile(
                Icons.Filled.Logout, "Sign out",
                "${account.username ?: account.email} · ${account.role ?: ""}",
                tint = T.danger, onClick = onSignOut,
            )
        }
    }
}
