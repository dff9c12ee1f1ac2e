package tz.co.thamani.hotspot.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import tz.co.thamani.hotspot.data.ApiResult
import tz.co.thamani.hotspot.data.AppApi
import tz.co.thamani.hotspot.data.WifiProject
import tz.co.thamani.hotspot.ui.theme.T
import tz.co.thamani.hotspot.ui.theme.mono

/* ── Wi-Fi section: portal mode per network ───────────────────────── */

@Composable
private fun WifiSection(api: AppApi, deviceId: Long) {
    val scope = rememberCoroutineScope()
    // Only a produceState key; bumping it restarts the fetch.
    var reload by remember { mutableStateOf(0) }
    // One flag covers every network, so while any request runs all chips in all rows are disabled.
    var busy by remember { mutableStateOf(false) }
    var msg by remember { mutableStateOf<String?>(null) }
    // Reloaded whenever a portal mode has been set
    val project by produceState<WifiProject?>(null, deviceId, reload) {
        // Any non-Ok result sets this to null, which hides all network rows until a later load
        // succeeds.
        value = (api.wifiProject(deviceId) as? ApiResult.Ok)?.data
    }

    project?.networks?.forEach { n ->
        Row {
            PortalChip("PORTAL", !busy) {
                doPortal(api, scope, deviceId, n.ssidId, "PORTAL", { busy = it }, { msg = it }, { reload++ })
            }
            PortalChip("FREE", !busy) {
                doPortal(api, scope, deviceId, n.ssidId, "FREE", { busy = it }, { msg = it }, { reload++ })
            }
            PortalChip("DOWN", !busy) {
                doPortal(api, scope, deviceId, n.ssidId, "DOWN", { busy = it }, { msg = it }, { reload++ })
            }
        }
    }
    msg?.let { Text(it, color = T.text, fontSize = 12.sp, fontFamily = mono) }
}

@Composable private fun PortalChip(text: String, enabled: Boolean, onClick: () -> Unit) {
    val c = if (enabled) T.text else T.textGhost
    // Clickable is dropped when disabled, so taps are ignored, not just greyed out.
    Text(text, Modifier.then(if (enabled) Modifier.clickable(onClick = onClick) else Modifier)
        .portalBorder(enabled).padding(horizontal = 14.dp, vertical = 8.dp), color = c, fontSize = 12.sp, fontFamily = mono)
}

private fun Modifier.portalBorder(on: Boolean) =
    this.border(1.dp, if (on) T.rule else T.rule.copy(alpha = 0.4f), RoundedCornerShape(20.dp))

private fun doPortal(
    api: AppApi,
    scope: CoroutineScope,
    deviceId: Long,
    ssidId: Long,
    mode: String,
    busy: (Boolean) -> Unit,
    msg: (String?) -> Unit,
    reload: () -> Unit
) {
    // Cleared before the request so an earlier result line does not linger next to the new
    // attempt.
    busy(true); msg(null)
    scope.launch {
        // Only success triggers reload; on error the rows keep their last loaded state.
        when (val r = api.setPortal(deviceId, ssidId, mode)) {
            is ApiResult.Ok -> { busy(false); msg("✓ set to $mode"); reload() }
            is ApiResult.Err -> { busy(false); msg("• ${r.message}") }
        }
    }
}
