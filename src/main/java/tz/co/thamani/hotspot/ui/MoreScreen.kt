package tz.co.thamani.hotspot.ui

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import tz.co.thamani.hotspot.data.Account
import tz.co.thamani.hotspot.data.AppApi

// Entry point of the "More" tab: shows the hub, or the sub-screen whose key is open.
@Composable
fun MoreScreen(api: AppApi, account: Account, onSignOut: () -> Unit, modifier: Modifier = Modifier) {
    // null means the hub is shown; otherwise the key of the open sub-screen.
    var sub by remember { mutableStateOf<String?>(null) }
    // Enabled only while a sub-screen is open, so back returns to the hub; on the hub itself back
    // goes to outer handlers instead of being swallowed.
    BackHandler(enabled = sub != null) { sub = null }

    // Null and any key not listed here both fall to the hub, so an unknown key shows the hub
    // rather than failing.
    when (sub) {
        "usage" -> UsageScreen(api, { sub = null }, modifier)
        "packages" -> PackagesScreen(api, account, { sub = null }, modifier)
        "places" -> PlacesScreen(api, account, { sub = null }, modifier)
        "sellers" -> SellersScreen(api, account, { sub = null }, modifier)
        "activity" -> ActivityScreen(api, { sub = null }, modifier)
        "billing" -> BillingScreen(api, { sub = null }, modifier)
        "float" -> FloatScreen(api, { sub = null }, modifier)
        "support" -> SupportScreen(api, account, { sub = null }, modifier)
        "devices" -> SubScreen("DEVICES", "Devices", { sub = null }, modifier) {
            DevicesBody(api, account)
        }
        "operators" -> SubScreen("PLATFORM", "Operators", { sub = null }, modifier) {
            OperatorsBody(api)
        }
        else -> MoreHub(api, account, { sub = it }, onSignOut, modifier)
    }
}
