package tz.co.thamani.hotspot.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import tz.co.thamani.hotspot.data.Account
import tz.co.thamani.hotspot.data.AppApi

@Composable
private fun PlaceDetailView(
    api: AppApi,
    account: Account,
    id: Long,
    onBack: () -> Unit,
    modifier: Modifier,
) {
    // Each flag keeps one sheet open until that sheet's onDone clears it.
    var editing by remember { mutableStateOf(false) }
    var registering by remember { mutableStateOf(false) }
    var moving by remember { mutableStateOf(false) }
    // Each sheet bumps this only when its onDone reports a change. The new value is passed to
    // ResourcePane as reloadKey.
    var reloadKey by remember { mutableIntStateOf(0) }
    val ctx = LocalContext.current
    // Sales accounts may not edit the place.
    val canManage = !account.isSales()
    ResourcePane(load = { api.place(id) }, reloadKey = reloadKey, modifier = modifier) { d ->
        LazyColumn(contentPadding = PaddingValues(horizontal = 20.dp, vertical = 8.dp)) {
            item {
                // Falls back to externalId only when the name is blank, then to the id. A blank
                // externalId is still used, since only null falls through. For example, a blank
                // name, a null externalId and id 42 give "Place #42".
                DetailHeader(title = d.name.ifBlank { d.externalId ?: "Place #${d.id}" }, subtitle = d.runtimeSummary)
                if (d.locationLabel.isNotBlank()) {
                    Text("Location: ${d.locationLabel}", style = MaterialTheme.typography.bodySmall)
                }
                d.notes?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                // Region and timezone are shown only when the place has at least one device.
                // Missing values show as a dash.
                if (d.deviceCount > 0) {
                    val region = d.regionName ?: "—"
                    val tz = d.timezone ?: "—"
                    Text("Region: $region · Timezone: $tz", style = MaterialTheme.typography.bodySmall)
                }
                if (canManage) {
                    Row {
                        Button(onClick = { editing = true }) { Text("Edit") }
                        Spacer(Modifier.size(8.dp))
                        Button(onClick = { moving = true }) { Text("Add/Remove Hotspot") }
                    }
                } else {
                    // Sales can still move devices; only place editing is withheld.
                    Button(onClick = { moving = true }) { Text("Add/Remove Hotspot") }
                }
            }
            items(d.devices) { dev ->
                DeviceRow(dev)
            }
            // The heading is emitted only when there are access points to list under it.
            if (d.accessPoints.isNotEmpty()) {
                item {
                    Spacer(Modifier.height(12.dp))
                    Text("Access points", style = MaterialTheme.typography.titleSmall)
                }
                items(d.accessPoints) { ap ->
                    ListItem(
                        headlineContent = { Text(ap.publicIp, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                        supportingContent = { Text(ap.displayIsp) },
                        trailingContent = { Text("${ap.sessionCount} sessions") },
                    )
                }
            }
            if (d.publicIps.isNotEmpty()) {
                item { PlaceDetailPublicIpsItem(d = d) }
            }
            item { Spacer(Modifier.height(24.dp)) }
        }
    }
    if (editing) {
        // The place is named by editId, with no existing value passed in. After a delete, onBack
        // leaves this screen.
        PlaceFormSheet(api, account = account, existing = null, editId = id,
            onDone = { changed -> editing = false; if (changed) reloadKey++ },
            onDeleted = onBack)
    }
    if (registering) {
        RegisterDeviceSheet(api, account = account, placeId = id,
            onDone = { changed -> registering = false; if (changed) reloadKey++ })
    }
    if (moving) {
        MoveDeviceSheet(api, placeId = id,
            onDone = { changed -> moving = false; if (changed) reloadKey++ })
    }
}
