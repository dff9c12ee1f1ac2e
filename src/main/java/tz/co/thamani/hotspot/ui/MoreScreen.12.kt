package tz.co.thamani.hotspot.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import tz.co.thamani.hotspot.data.AccessPoint
import tz.co.thamani.hotspot.data.ApiResult
import tz.co.thamani.hotspot.data.AppApi
import tz.co.thamani.hotspot.data.Device
import tz.co.thamani.hotspot.ui.theme.T
import tz.co.thamani.hotspot.ui.theme.mono
import tz.co.thamani.hotspot.ui.theme.grotesk

// Access points block of the more screen: loads the device's access points,
// shows a sync control, and lists each point with its status, adoption and
// client count.
@Composable
private fun AccessPointsSection(api: AppApi, device: Device) {
    val scope = rememberCoroutineScope()
    // Its value is never read for content. It serves only as a key to force a refetch.
    val reload = remember { mutableStateOf(0) }
    val syncing = remember { mutableStateOf(false) }

    // Reloads only when the reload counter changes.
    val apsState = produceState<List<AccessPoint>?>(null, reload.value) {
        // An error result becomes null, which renders the same as the first load still running.
        // When the reload key changes, the previous list stays in value until the new fetch
        // finishes.
        val r = api.accessPoints(device.id); value = if (r is ApiResult.Ok) r.data else null
    }
    val aps = apsState.value

    Row(verticalAlignment = Alignment.CenterVertically) {
        MicroLabel("ACCESS POINTS", modifier = Modifier.weight(1f))
        Text(
            if (syncing.value) "syncing…" else "Sync now",
            color = T.accent, fontSize = 11.sp, fontFamily = mono,
            modifier = Modifier.clickable(enabled = !syncing.value) {
                scope.launch {
                    syncing.value = true
                    val r = api.syncAps(device.id, wait = true)
                    // Only an error carries a message here. A successful sync passes null.
                    snackbar((r as? ApiResult.Err)?.message)
                    // Bumping the counter restarts the producer, so the list is fetched again
                    // after every sync, whether it succeeded or failed.
                    reload.value++
                    syncing.value = false
                }
            },
        )
    }
    Spacer(Modifier.height(8.dp))
    when {
        aps == null -> Text("loading…", color = T.textGhost, fontSize = 10.sp, fontFamily = mono)
        aps.isEmpty() -> Text("No access points reported.", color = T.textGhost, fontSize = 10.sp, fontFamily = mono)
        else -> aps.forEach { ap ->
            Column(Modifier.padding(vertical = 8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    StatusDot(ap.online, 6)
                    Spacer(Modifier.width(8.dp))
                    Text(
                        ap.name.ifBlank { ap.sn }, color = T.text, fontSize = 14.sp,
                        fontFamily = grotesk, modifier = Modifier.weight(1f),
                    )
                    ap.adoption?.let { Text(it, color = T.accent, fontSize = 10.sp, fontFamily = mono) }
                    // A null count is omitted, while zero still shows "0 cl".
                    ap.clients?.let { Text("  $it cl", color = T.textFaint, fontSize = 10.sp, fontFamily = mono) }
                }
                Text(
                    "${ap.model} · ${ap.vendor.uppercase()} · ${ap.localIp}",
                    color = T.textFaint, fontSize = 9.sp, fontFamily = mono,
                    modifier = Modifier.padding(start = 14.dp, top = 2.dp),
                )
            }
            Hairline()
        }
    }
    Text(
        "Reyee is mirrored from Ruijie Cloud (~10 min).",
        color = T.textGhost, fontSize = 9.sp, fontFamily = mono,
        modifier = Modifier.padding(top = 6.dp),
    )
}
