package tz.co.thamani.hotspot.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import tz.co.thamani.hotspot.data.Account
import tz.co.thamani.hotspot.data.AppApi
import tz.co.thamani.hotspot.data.NewDevice
import tz.co.thamani.hotspot.ui.theme.T

// ---------------------------------------------------------------------------
// "Register a device": creates a hotspot device under a place and shows the
// resulting device key + secret.
// ---------------------------------------------------------------------------

private val DEVICE_TYPES = listOf("MIKROTIK", "RUCKUS", "UCENTRAL", "OMADA", "SOCKET")

/**
 * Two states: the input form until createDevice succeeds, then the device key and secret. onDone
 * receives true only when a device was created, so the caller knows whether anything changed.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun RegisterDeviceSheet(
    api: AppApi,
    account: Account,
    placeId: Long,
    onDone: (Boolean) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current

    var name by remember { mutableStateOf("") }
    // The default matches the first entry of DEVICE_TYPES, so exactly one chip is selected from
    // the start.
    var type by remember { mutableStateOf("MIKROTIK") }
    var nasIp by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var result by remember { mutableStateOf<NewDevice?>(null) }

    // Dismissing after a successful create still reports true, so swiping the sheet away instead
    // of pressing Done does not lose the fact that a device now exists.
    ModalBottomSheet(
        onDismissRequest = { onDone(result != null) },
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = T.surface,
    ) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 18.dp).padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text("Register a device", fontWeight = FontWeight.Bold, fontSize = 17.sp, color = T.text)

            // Success state — show credentials once (the secret is shown only once).
            val created = result
            // Copying into created lets it be smart-cast. The delegated result property cannot be
            // smart-cast. The early return skips the whole input form, so no second create can be
            // submitted from this sheet.
            if (created != null) {
                Text(
                    "Device created. Wire your router to these credentials — the device key is its " +
                        "RADIUS username and the secret is its password. Copy the secret now; it cannot " +
                        "be shown again.",
                    fontSize = 13.sp,
                    color = T.textMuted,
                )
                Column(Modifier.fillMaxWidth().border(1.dp, T.border2, RoundedCornerShape(12.dp)).padding(12.dp)) {
                    // Copy always places the full value on the clipboard, even when CredRow
                    // truncates the visible text to two lines.
                    CredRow("Device key", created.deviceKey) { clipboard.setText(AnnotatedString(created.deviceKey)) }
                    Spacer(Modifier.height(8.dp))
                    CredRow("Secret", created.secret) { clipboard.setText(AnnotatedString(created.secret)) }
                }
                Button(
                    onClick = { onDone(true) },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = T.primary),
                ) { Text("Done") }
                return@Column
            }

            // Input state.
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Device name *") },
                singleLine = true,
                enabled = !busy,
            )

            Text("Router type", fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = T.textMuted)
            // 2-column grid of device types.
            DEVICE_TYPES.chunked(2).forEach { row ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    row.forEach { t ->
                        val selected = type == t
                        Box(
                            Modifier
                                .weight(1f)
                                .height(42.dp)
                                .clip(RoundedCornerShape(10.dp))
                                .background(if (selected) T.primaryBg else T.surface)
                                .border(1.dp, if (selected) T.primary else T.border2, RoundedCornerShape(10.dp))
                                .let { if (busy) it else it.clickable { type = t } },
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(t, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                                color = if (selected) T.primary else T.text)
                        }
                    }
                    // An odd count leaves one chip in the last row. With five types, that is the
                    // third row. The spacer takes the other half, so that chip keeps the same
                    // width as the others instead of filling the row.
                    if (row.size == 1) Spacer(Modifier.weight(1f))
                }
            }

            OutlinedTextField(
                value = nasIp,
                onValueChange = { nasIp = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("NAS IP address (optional)") },
                singleLine = true,
                enabled = !busy,
            )

            error?.let { Text(it, color = T.danger, fontSize = 13.sp) }

            Button(
                enabled = !busy,
                onClick = {
                    error = null
                    busy = true
                    scope.launch {
                        // Any thrown error becomes inline text instead of escaping the coroutine.
                        // If the error has no message, a fixed fallback is shown.
                        runCatching {
                            api.createDevice(account, NewDeviceRequest(placeId, type, name, nasIp))
                        }
                            .onSuccess { result = it }
                            .onFailure { error = it.message ?: "Couldn’t register the device." }
                        // busy is cleared on both success and failure, so the fields and buttons
                        // re-enable after an error.
                        busy = false
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = T.primary),
            ) { Text(if (busy) "Creating…" else "Register device") }

            TextButton(enabled = !busy, onClick = { onDone(false) }, modifier = Modifier.fillMaxWidth()) { Text("Cancel") }
        }
    }
}

/**
 * Shows one credential in monospace, capped at two lines with an ellipsis. The copy action is
 * supplied by the caller and does not depend on what is visible.
 */
@Composable
private fun CredRow(label: String, value: String, onCopy: () -> Unit) {
    Column(Modifier.fillMaxWidth()) {
        Text(label, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, color = T.textMuted)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(value, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = T.text,
                modifier = Modifier.weight(1f), maxLines = 2, overflow = TextOverflow.Ellipsis, fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace)
            TextButton(onClick = onCopy) { Text("Copy", color = T.primaryDark) }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun StartSheet(api: AppApi, account: Account, onDone: (Boolean) -> Unit) {
    // busy is never reset inside this sheet. Once Pay is tapped, both buttons stay disabled until
    // the sheet leaves composition.
    var busy by remember { mutableStateOf(false) }
    ModalBottomSheet(
        onDismissRequest = { onDone(false) },
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = T.surface,
    ) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 18.dp).padding(bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Start an occasional subscription", fontWeight = FontWeight.Bold, fontSize = 17.sp, color = T.text)
            Text(
                "$20,000 TZS/month. You'll pay via SeamlessPay; the subscription activates once payment is " +
                    "confirmed. (You can also manage it from the portal at portal.example/postpaid/subscription.)",
                fontSize = 13.sp, color = T.textMuted,
            )
            Button(
                enabled = !busy,
                onClick = { busy = true; onDone(true) },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = T.primary),
            ) { Text(if (busy) "Opening checkout…" else "Pay & start") }
            TextButton(enabled = !busy, onClick = { onDone(false) }, modifier = Modifier.fillMaxWidth()) { Text("Cancel") }
        }
    }
}
