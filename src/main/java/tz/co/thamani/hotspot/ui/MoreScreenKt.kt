package tz.co.thamani.hotspot.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tz.co.thamani.hotspot.data.Account
import tz.co.thamani.hotspot.ui.theme.T
import tz.co.thamani.hotspot.ui.theme.grotesk
import tz.co.thamani.hotspot.ui.theme.mono

private fun LazyListScope.moreHubItems(
    account: Account,
    onOpen: (String) -> Unit,
    onSignOut: () -> Unit
) {
    // The whole header is one lazy item, so it scrolls as a single unit.
    item {
        ScreenHeader("${account.role} · id ${account.id}", account.name)
        account.company?.let { company ->
            Text(
                company,
                modifier = Modifier.padding(top = 2.dp),
                color = T.textDim,
                fontSize = 13.sp,
                fontFamily = grotesk)
        }
        Spacer(Modifier.height(20.dp))
        Row(Modifier.fillMaxWidth()) {
            // Commission is shown only when commissionPct is non-null. Every column has weight 1f,
            // so the row splits evenly into two or three columns. If pct is fractional, toInt()
            // truncates it, so 12.9 shows as 12%.
            account.commissionPct?.let { pct ->
                StatColumn("COMMISSION", "${pct.toInt()}%", modifier = Modifier.weight(1f))
            }
            StatColumn("ROLE", account.role, modifier = Modifier.weight(1f))
            // A null operatorId shows as a dash.
            StatColumn("TENANT", (account.operatorId ?: "—").toString(), modifier = Modifier.weight(1f))
        }
        if (account.isSales) {
            Spacer(Modifier.height(14.dp))
            // An empty assignment list means the account may use every device of the operator
            val devices = if (account.devices.isEmpty()) {
                "all operator devices"
            } else {
                account.devices.joinToString { it.name }
            }
            Text(
                "devices: $devices",
                color = T.textFaint,
                fontSize = 11.sp,
                fontFamily = mono)
        }
        Spacer(Modifier.height(16.dp))
        BiometricToggle()
        Spacer(Modifier.height(20.dp))
        Hairline()
    }
    item {
        MenuRow(
            "Sites",
            if (account.isSales) "Where you work · devices · maps" else "Physical places · hardware · maps"
        ) { onOpen("places") }
    }
    item {
        MenuRow("Devices", "Devices · agent health · Wi-Fi") { onOpen("devices") }
    }
    item {
        MenuRow("Packages", "Packages you can generate") { onOpen("packages") }
    }
    item { AccountMenuItem(account, onOpen) }
    // Sales accounts never see the operator items. The admin item is checked separately, so an
    // admin account gets it whether or not it is sales.
    if (!account.isSales) {
        item { OperatorMenuItem1(onOpen) }
        item { OperatorMenuItem2(onOpen) }
        item { OperatorMenuItem3(onOpen) }
        item { OperatorMenuItem4(onOpen) }
        item { OperatorMenuItem5(onOpen) }
    }
    if (account.isAdmin) {
        item { AdminMenuItem(onOpen) }
    }
    // Sign out is always the last row.
    item { SignOutItem(onSignOut) }
}
