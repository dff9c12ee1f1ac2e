package tz.co.thamani.hotspot.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import tz.co.thamani.hotspot.data.AppApi
import tz.co.thamani.hotspot.ui.theme.grotesk
import tz.co.thamani.hotspot.ui.theme.mono
import tz.co.thamani.hotspot.ui.theme.T

/**
 * Move an already-registered device to this place by updating it. Lists the
 * account's devices that are not already at this place and re-parents the
 * chosen one.
 */
@Composable
private fun MoveDeviceSheet(api: AppApi, placeId: Long, onDone: (Boolean) -> Unit) {
    val scope = rememberCoroutineScope()
    var error by remember { mutableStateOf<String?>(null) }
    var busy  by remember { mutableStateOf(false) }
    // Skipping the partial state makes the sheet open fully expanded.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = { onDone(false) },
        sheetState       = sheetState,
        containerColor   = T.surface,
    ) {
        // Capping the height keeps a long device list scrolling inside the sheet rather than
        // growing past the screen.
        Column(Modifier.padding(start = 20.dp, end = 20.dp, bottom = 28.dp)
            .heightIn(max = 560.dp)) {
            Text("Move a device here", color = T.text, fontSize = 22.sp, fontFamily = grotesk)
            if (error != null) {
                androidx.compose.foundation.layout.Spacer(Modifier.height(8.dp))
                Text("• $error", color = T.fault, fontSize = 12.sp, fontFamily = mono)
            }
            androidx.compose.foundation.layout.Spacer(Modifier.height(12.dp))
            ResourcePane(
                load = { api.devices() },
            ) { devices ->
                LazyColumn {
                    // Devices already at this place are left out, so an account whose devices are
                    // all here gets an empty list.
                    val movable = devices.filterNot { it.placeId == placeId }
                    items(movable) { d ->
                        Row(
                            Modifier.fillMaxWidth()
                                .clickable(enabled = !busy) {
                                    // Setting busy before launching disables every row, so a
                                    // second tap cannot start a parallel update while one is in
                                    // flight.
                                    busy = true; error = null
                                    scope.launch {
                                        runCatching {
                                            // The device's current name and friend list are sent
                                            // back with the new placeId.
                                            api.updateDevice(d.id, d.name,
                                                friendDeviceIds = d.friendDeviceIds,
                                                placeId = placeId)
                                        }.onSuccess { onDone(true) }
                                            .onFailure { error = it.message ?: it.toString() }
                                        // Runs after either outcome. On success, onDone(true) has
                                        // already been called by this point.
                                        busy = false
                                    }
                                }
                                .padding(12.dp),
                        ) {
                            Column(Modifier.weight(1f)) {
                                Text(d.name, color = T.text, fontSize = 14.sp, fontFamily = grotesk)
                                Text(d.mac, color = T.textFaint, fontSize = 11.sp, fontFamily = mono)
                            }
                        }
                        TnetDivider()
                    }
                }
            }
        }
    }
}

@Composable
private fun DeviceFact(label: String, value: String) {
    Column(Modifier.padding(vertical = 4.dp)) {
        Text(
            label.uppercase(),
            style = T.Mono(9),
            color = T.textFaint,
        )
        Text(value, style = T.Mono(12), color = T.TextMuted)
    }
}

@Composable
private fun FormLabel(text: String) =
    Text(
        text,
        style = T.Mono(10),
        color = T.TextMuted,
        modifier = Modifier.padding(bottom = 6.dp),
    )

@Composable
private fun MapsLink(
    url: String,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    Text(
        "open ↗",
        style = T.Mono(10),
        color = T.accent,
        modifier =
            modifier.clickable {
                // Failures to start the activity, such as no app handling the URL, are swallowed,
                // so the tap just does nothing.
                runCatching {
                    context.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(url)),
                    )
                }
            },
    )
}

/** Send a text/phone/email/maps location to the OS share sheet. */
private fun shareLabel(
    context: Context,
    text: String,
) {
    context.startActivity(
        Intent.createChooser(
            Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, text),
            null,
        ),
    )
}

@Composable
private fun tz.co.thamani.hotspot.data.Place.gmapsExternal(): String? {
    // A stored query takes priority over coordinates and is URL-encoded, so "Kariakoo Market"
    // becomes "Kariakoo%20Market".
    if (gmapsQuery != null)
        return "https://www.google.com/maps/search/?api=1&query=${Uri.encode(gmapsQuery)}"
    // Coordinates need both values and go in unencoded, e.g. lat -6.8, lon 39.28 gives
    // query=-6.8,39.28. Otherwise there is no link.
    if (lat != null && lon != null)
        return "https://www.google.com/maps/search/?api=1&query=$lat,$lon"
    return null
}

@Composable
private fun DataCell(label: String, value: String, capacityPct: Int) {
    Column(Modifier.padding(vertical = 4.dp)) {
        Text(
            label.uppercase(),
            style = T.Mono(9),
            color = T.textFaint,
        )
        Text(value, style = T.Mono(11), color = T.TextMuted)
        // Tiny capacity bar, coloured by how full it is.
        val accent =
            when {
                // Anything at 90% or above shows as a fault, and 70–89% shows as a warning.
                capacityPct >= 90 -> T.fault
                capacityPct >= 70 -> T.warn
                else -> T.accent
            }
        Box(
            Modifier
                .padding(top = 4.dp)
                .fillMaxWidth()
                .height(2.dp)
                .background(T.Surface3),
        ) {
            // Dividing by 100f keeps the fraction fractional, so 45 fills 0.45 of the track's
            // width. Integer division would give 0 here.
            Box(
                Modifier
                    .fillMaxSize(capacityPct / 100f)
                    .background(accent),
            )
        }
        Text(
            "$capacityPct%",
            style = T.Mono(9),
            color = T.textFaint,
            modifier = Modifier.padding(top = 2.dp),
        )
    }
}

/** Friend chips on a place row — one chip per attached device. */
@Composable
private fun FriendsRow(explanations: List<String>, devices: List<tz.co.thamani.hotspot.data.Device>) {
    // With no devices, only the first explanation is shown. If explanations is also empty, nothing
    // is drawn.
    if (devices.isEmpty()) {
        // Show the first explanation instead so the row is never blank.
        explanations.firstOrNull()?.let { why ->
            Text(why, style = T.Mono(10), color = T.textFaint,
                modifier = Modifier.padding(vertical = 4.dp))
        }
        return
    }
    Column(Modifier.padding(vertical = 4.dp)) {
        Text(
            "FRIENDS  ${devices.size}",
            style = T.Mono(9),
            color = T.textFaint,
            modifier = Modifier.padding(bottom = 4.dp),
        )
        // Chips wrap three per row, so 7 devices give rows of 3, 3 and 1.
        devices.chunked(3).forEach { row ->
            Row(modifier = Modifier.padding(vertical = 2.dp)) {
                row.forEachIndexed { i, d ->
                    Text(
                        "● ${d.name}",
                        style = T.Mono(10),
                        color = T.accent,
                        modifier = Modifier.padding(end = 12.dp),
                    )
                }
            }
        }
    }
}
