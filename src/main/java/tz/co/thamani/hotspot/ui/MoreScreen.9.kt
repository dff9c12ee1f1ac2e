package tz.co.thamani.hotspot.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import tz.co.thamani.hotspot.data.AppApi
import tz.co.thamani.hotspot.data.Device
import tz.co.thamani.hotspot.data.DeviceCapabilities
import tz.co.thamani.hotspot.ui.theme.grotesk
import tz.co.thamani.hotspot.ui.theme.mono
import tz.co.thamani.hotspot.ui.theme.T

// Bottom sheet with the device header, Wi-Fi rename, job list and the optional sections.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DeviceJobSheet(
    device: Device,
    caps: DeviceCapabilities,
    scope: CoroutineScope,
    api: AppApi,
    jobs: List<Pair<String, String>>,
    onDismiss: () -> Unit,
) {
    val resultState = remember { mutableStateOf<String?>(null) }
    val errorState = remember { mutableStateOf<String?>(null) }
    val ssidState = remember { mutableStateOf("") }
    // Holds "SSID" or the jobKey of the running action, and null when idle.
    val busyState = remember { mutableStateOf<String?>(null) } // action currently running

    ModalBottomSheet(
        onDismissRequest = onDismiss,
    ) {
        Column(
            modifier = Modifier
                .padding(horizontal = 20.dp)
                .padding(bottom = 30.dp)
                .heightIn(max = 680.dp)
                .verticalScroll(rememberScrollState()),
        ) {
            Text(device.name, color = T.text, fontSize = 22.sp, fontFamily = grotesk)
            // Null type, model and place are dropped, and the id is always present. For example,
            // type "AP", model null and place "Shop" give "AP · @ Shop · id 42".
            Text(
                listOfNotNull(device.type, device.model, device.placeName?.let { "@ $it" }, "id ${device.id}").joinToString(" · "),
                color = T.textFaint, fontSize = 10.sp, fontFamily = mono
            )
            Spacer(Modifier.height(16.dp))

            // Result / error feedback strip
            resultState.value?.let {
                Text("✓ $it", color = T.accent, fontSize = 12.sp, fontFamily = mono)
                Spacer(Modifier.height(12.dp))
            }
            errorState.value?.let {
                Text("• $it", color = T.fault, fontSize = 12.sp, fontFamily = mono)
                Spacer(Modifier.height(12.dp))
            }

            // SSID rename row
            if (caps.ssidRename) {
                MicroLabel("WI-FI NAME")
                // Editing the name dismisses any shown error.
                OutlinedTextField(
                    value = ssidState.value,
                    onValueChange = { ssidState.value = it; errorState.value = null },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("Leave blank to just save locally", color = T.textGhost) },
                    singleLine = true,
                    colors = fieldColors(),
                )
                Spacer(Modifier.height(8.dp))
                GhostButton(
                    if (busyState.value == "SSID") "…" else "Rename Wi-Fi",
                    onClick = {
                        val v = ssidState.value.ifBlank { null }
                        busyState.value = "SSID"
                        scope.launch {
                            try {
                                // A blank field is sent as null, which produces the "Saved
                                // locally" result instead of the rename result.
                                api.renameSsid(device.id, v)
                                resultState.value = if (v == null) "Saved locally" else "Saved — admin API still deferred"
                                errorState.value = null
                            } catch (e: Exception) {
                                // Falls back to fixed text when the exception carries no message.
                                errorState.value = e.message ?: "Failed to save"
                            } finally {
                                // Restores the button label whether the save succeeded or threw.
                                busyState.value = null
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(16.dp))
            }

            // Job queue buttons
            jobs.forEach { (jobKey, label) ->
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(enabled = busyState.value == null) {
                            // Marking the row busy before launching disables every job row at
                            // once, so only one job is queued at a time, and the running row shows
                            // its label with "…".
                            busyState.value = jobKey
                            scope.launch {
                                try {
                                    api.submitJob(device.id, jobKey)
                                    // A success clears any earlier error. A failure leaves the
                                    // last success text showing, so both strips can appear
                                    // together.
                                    resultState.value = "Queued: $jobKey"
                                    errorState.value = null
                                } catch (e: Exception) {
                                    errorState.value = e.message ?: "Failed to queue"
                                } finally {
                                    // Cleared in finally so the rows re-enable after both success
                                    // and failure.
                                    busyState.value = null
                                }
                            }
                        }
                        .padding(vertical = 14.dp)
                ) {
                    Text(if (busyState.value == jobKey) "$label…" else label, color = T.text, fontSize = 16.sp, fontFamily = grotesk)
                    Text(jobKey, color = T.textFaint, fontSize = 10.sp, fontFamily = mono)
                }
                Hairline()
            }

            // Captive-portal section (only if supported)
            if (caps.portalPush) {
                Spacer(Modifier.height(8.dp))
                WifiSection(api, deviceId = device.id)
            }

            // Access points (only if supported)
            if (caps.apInventory) {
                Spacer(Modifier.height(16.dp))
                AccessPointsSection(api, device)
            }

            // Shown only when no job row and no optional section would render, so the sheet is
            // never left with just the header.
            if (jobs.isEmpty() && !caps.ssidRename && !caps.portalPush && !caps.apInventory) {
                Text(
                    "This device is cloud-managed — no on-device actions available here.",
                    color = T.textGhost, fontSize = 10.sp, fontFamily = mono,
                )
            }
        }
    }
}
