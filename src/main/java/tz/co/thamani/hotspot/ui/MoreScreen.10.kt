package tz.co.thamani.hotspot.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import tz.co.thamani.hotspot.data.ApiResult
import tz.co.thamani.hotspot.data.AppApi
import tz.co.thamani.hotspot.data.Device
import tz.co.thamani.hotspot.data.WifiProject
import tz.co.thamani.hotspot.ui.theme.T
import tz.co.thamani.hotspot.ui.theme.grotesk
import tz.co.thamani.hotspot.ui.theme.mono

/**
 * Each edit stores the new text and passes null to the error state in the same call.
 */
private fun deviceJobSheetSsidChanged(
    ssid: MutableState<String>,
    error: MutableState<String?>,
    value: String,
) {
    deviceJobSheetLambda125(ssid, value)
    deviceJobSheetLambda122(error, null)
}

private fun deviceJobSheetSubmitSsid(
    scope: CoroutineScope,
    ssid: MutableState<String>,
    busy: MutableState<String?>,
    error: MutableState<String?>,
    result: MutableState<String?>,
    api: AppApi,
    device: Device,
) {
    // A blank SSID is never submitted, so no request and no state change happens for it.
    if (deviceJobSheetLambda124(ssid).isBlank()) return
    // A non-null busy value means a request is already running, so a second tap is dropped.
    if (deviceJobSheetLambda115(busy) != null) return
    // Busy is set before the coroutine starts, so a repeat tap arriving before the request begins
    // is already rejected by the check above.
    deviceJobSheetLambda116(busy, "SSID")
    deviceJobSheetLambda122(error, null)
    deviceJobSheetLambda119(result, null)
    scope.launch { deviceJobSheetSsidRequest(api, device, ssid, busy, result, error) }
}

private fun deviceJobSheetSubmitJob(
    job: String,
    scope: CoroutineScope,
    busy: MutableState<String?>,
    error: MutableState<String?>,
    result: MutableState<String?>,
    api: AppApi,
    device: Device,
) {
    // Busy holds the job name, the way the SSID path stores "SSID".
    deviceJobSheetLambda116(busy, job)
    deviceJobSheetLambda122(error, null)
    deviceJobSheetLambda119(result, null)
    scope.launch { deviceJobSheetJobRequest(api, device, job, busy, result, error) }
}

@Composable
private fun WifiSection(
    api: AppApi,
    deviceId: Long,
) {
    val scope = rememberCoroutineScope()
    val reload = remember { mutableStateOf(0) }
    val busy = remember { mutableStateOf(false) }
    val note = remember { mutableStateOf<String?>(null) }
    val wifi =
        produceState<WifiProject?>(initialValue = null, wifiSectionLambda142(reload)) {
            value = (api.wifi(deviceId) as? ApiResult.Ok)?.data
        }.value
    MicroLabel("WI-FI NETWORKS")
    Spacer(Modifier.height(8.dp))
    if (wifi == null) {
        Text("loading…", color = T.textGhost, fontSize = 10.sp, fontFamily = mono)
        // Returning here skips the network list and the binding hint until data arrives.
        return
    }
    val wifiView = wifi
    val noteText = wifiSectionLambda148(note)
    if (noteText != null) {
        Text(
            noteText,
            color = if (noteText.startsWith("•")) T.fault else T.accent,
            fontSize = 11.sp,
            fontFamily = mono,
        )
        Spacer(Modifier.height(8.dp))
    }
    wifiView.networks.forEach { nwk ->
        Column(Modifier.padding(vertical = 8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    nwk.name,
                    modifier = Modifier.weight(1f),
                    color = T.text,
                    fontSize = 15.sp,
                    fontFamily = grotesk,
                )
                // Only SELLING and OFF have their own colours; every other state is coloured as
                // PENDING.
                Text(
                    nwk.state,
                    color =
                        statusColor(
                            when (nwk.state) {
                                "SELLING" -> "ACTIVE"
                                "OFF" -> "OFFLINE"
                                else -> "PENDING"
                            },
                        ),
                    fontSize = 10.sp,
                    fontFamily = mono,
                )
            }
            Spacer(Modifier.height(6.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // SELL also needs the portal binding to be known
                PortalChip(
                    "SELL",
                    enabled = wifiView.portalBindingKnown && !wifiSectionLambda145(busy),
                ) {
                    wifiSectionLambda172Lambda171Lambda170Lambda159Lambda158(
                        api,
                        scope,
                        deviceId,
                        nwk,
                        busy,
                        note,
                        reload,
                    )
                }
                // All three chips share one busy flag, so one request disables every network's
                // chips.
                PortalChip("OPEN", enabled = !wifiSectionLambda145(busy)) {
                    wifiSectionLambda172Lambda171Lambda170Lambda164Lambda163(
                        api,
                        scope,
                        deviceId,
                        nwk,
                        busy,
                        note,
                        reload,
                    )
                }
                PortalChip("OFF", enabled = !wifiSectionLambda145(busy)) {
                    wifiSectionLambda172Lambda171Lambda170Lambda169Lambda168(
                        api,
                        scope,
                        deviceId,
                        nwk,
                        busy,
                        note,
                        reload,
                    )
                }
            }
        }
        Hairline()
    }
    // This hint appears under the same condition that disables SELL.
    if (!wifiView.portalBindingKnown) {
        Spacer(Modifier.height(6.dp))
        Text(
            "SELL is disabled until the portal binding is learned " +
                "(portal side: Sites → the site → Learn binding).",
            color = T.textGhost,
            fontSize = 10.sp,
            fontFamily = mono,
        )
    }
}
