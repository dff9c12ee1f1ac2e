package tz.co.thamani.hotspot.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import tz.co.thamani.hotspot.data.AppApi
import tz.co.thamani.hotspot.data.Device
import tz.co.thamani.hotspot.ui.theme.T

// Bottom sheet that offers the jobs a device supports, derived from its capabilities.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DeviceJobSheet(api: AppApi, device: Device, onDone: () -> Unit) {
    val scope = rememberCoroutineScope()
    // One busy value is shared by every job card; each JobActionButton receives it along with its
    // setter.
    var busy by remember { mutableStateOf<String?>(null) }
    var result by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var ssid by remember { mutableStateOf("") }
    // The sheet opens fully, with no half-expanded stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val caps = device.capabilities
    // Cards follow this fixed order. If no capability flag is set, the list is empty and the sheet
    // shows only the heading and note.
    val jobs = buildList {
        if (caps.portalPages) add("PORTAL_PAGES" to "Push branded captive-portal pages")
        if (caps.walledGarden) add("WALLED_GARDEN" to "Rebuild the allow-list")
        if (caps.agentUpdate) add("AGENT_UPDATE" to "Update the on-router agent")
    }
    ModalBottomSheet(onDismissRequest = onDone, sheetState = sheetState, containerColor = T.surface) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Capability jobs", color = T.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Text("Signed jobs the device executes over the agent's reverse tunnel. Proxmox kinds are not available on OpenWRT.", color = T.textSecondary, fontSize = 12.sp)
            AnimatedVisibility(result != null, enter = fadeIn() + expandVertically(), exit = fadeOut() + shrinkVertically()) {
                // The empty fallback keeps the exit animation drawing once result has gone back to
                // null.
                Text(result ?: "", color = T.success, fontSize = 12.sp)
            }
            // Result and error are separate states, so both messages can be visible at the same
            // time.
            AnimatedVisibility(error != null, enter = fadeIn() + expandVertically(), exit = fadeOut() + shrinkVertically()) {
                Text(error ?: "", color = T.danger, fontSize = 12.sp)
            }
            jobs.forEach { (kind, desc) ->
                if (kind == "AGENT_UPDATE") {
                    // This field appears only when the device supports AGENT_UPDATE, placed just
                    // above that card.
                    OutlinedTextField(ssid, onValueChange = { ssid = it }, label = { Text("SSID (for SET_SSID)") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                }
                Card(shape = RoundedCornerShape(16.dp), colors = CardDefaults.cardColors(containerColor = T.surface2), modifier = Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(14.dp).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(kindLabel(kind), color = T.textPrimary, fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
                        Text(desc, color = T.textTertiary, fontSize = 11.sp)
                        // Params are rebuilt on each recomposition, so the button always holds the
                        // current SSID text. If the field is left blank, set_ssid is sent as an
                        // empty string. Other kinds send an empty object.
                        val params = if (kind == "AGENT_UPDATE") buildJsonObject { put("set_ssid", ssid) } else buildJsonObject {}
                        JobActionButton(api, device, kind, params, busy, scope, { busy = it }, { result = it }, { error = it })
                    }
                }
            }
        }
    }
}
