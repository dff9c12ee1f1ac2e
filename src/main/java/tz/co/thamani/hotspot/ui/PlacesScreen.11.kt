package tz.co.thamani.hotspot.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import tz.co.thamani.hotspot.data.Account
import tz.co.thamani.hotspot.data.AppApi
import tz.co.thamani.hotspot.data.NewDevice
import tz.co.thamani.hotspot.data.Place
import tz.co.thamani.hotspot.ui.theme.T
import tz.co.thamani.hotspot.ui.theme.grotesk
import tz.co.thamani.hotspot.ui.theme.mono

// --- Add place sheet --------------------------------------------------------
@Composable
private fun PlaceFormSheet(
    existing: Place?,
    seedSubdomain: String?,
    api: AppApi,
    accountId: Long,
    scope: CoroutineScope,
    onDismiss: () -> Unit,
    onSaved: () -> Unit,
) {
    val title = if (existing != null) "Edit place" else "New place"
    var name by remember { mutableStateOf(existing?.name ?: "") }
    // Precedence is the existing value, then the seed, then empty.
    var subdomain by remember { mutableStateOf(existing?.subdomain ?: seedSubdomain ?: "") }
    var timezone by remember { mutableStateOf(existing?.timezone ?: "Africa/Dar_es_Salaam") }
    // Starts empty even when editing, because the code field is shown only for new places.
    var code by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    FormSheet(title, onDismiss) {
        LabeledField("NAME", name, { name = it })
        LabeledField("SUBDOMAIN  (.portal.example)", subdomain, { subdomain = it })
        LabeledField("TIMEZONE", timezone, { timezone = it })
        if (existing == null) {
            // A new place needs an activation code.
            LabeledField("ACTIVATION CODE", code, { code = it.uppercase().trim() })
        }
        // Local copy for the same smart-cast reason as the stored state.
        val err = error
        if (err != null) {
            Spacer(Modifier.height(8.dp))
            Text("• $err", color = T.fault, fontSize = 12.sp, fontFamily = mono)
        }
        Spacer(Modifier.height(16.dp))
        PrimaryButton(
            "Save", enabled = name.isNotBlank() && subdomain.isNotBlank() && (existing != null || code.isNotBlank()), loading = busy,
            onClick = {
                scope.launch {
                    // Clearing the old error before each attempt keeps a stale message from
                    // sitting beside a fresh result.
                    busy = true; error = null
                    val place = existing ?: Place(accountId = accountId, name = name, subdomain = subdomain, timezone = timezone)
                    // An activation code is sent only for a new place with a non-blank code;
                    // editing always passes null.
                    val placeCode = code.takeIf { existing == null && it.isNotBlank() }
                    api.savePlace(place, placeCode)
                        .onSuccess { onSaved() }
                        .onFailure { e -> error = e.message ?: "Couldn't save place" }
                    // Reset after either outcome so the button leaves its loading state.
                    busy = false
                }
            }
        )
    }
}

// --- Register device sheet (shows credentials once) -------------------------
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun RegisterDeviceSheet(
    api: AppApi,
    placeId: Long,
    account: Account,
    scope: CoroutineScope,
    onDismiss: () -> Unit,
    onDone: (NewDevice?) -> Unit,
) {
    val clipboard = LocalClipboardManager.current
    var name by remember { mutableStateOf("") }
    // The default must match one of the chip values below, or no chip starts selected.
    var type by remember { mutableStateOf("MIKROTIK") }
    var nasIp by remember { mutableStateOf("") }   // optional — blank means dynamic IP
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var result by remember { mutableStateOf<NewDevice?>(null) }

    ModalBottomSheet(
        onDismissRequest = onDismiss, sheetState = XSheetState(),
        containerColor = T.surface2, contentColor = T.text, dragHandle = { BottomSheetDefaults.DragHandle(color = T.border) }
    ) {
        // Capped at 600dp and scrollable so the taller credentials view still fits the sheet.
        Column(Modifier.padding(horizontal = 20.dp).padding(bottom = 28.dp).heightIn(max = 600.dp).verticalScroll(rememberScrollState())) {
            // Copied into a local val so the null check smart-casts; the delegated state property
            // can't be smart-cast. Once a device comes back, the form is replaced by the
            // credentials view for the rest of this sheet's life.
            val made = result
            if (made == null) {
                Text("Register device", color = T.text, fontSize = 22.sp, fontFamily = grotesk)
                Spacer(Modifier.height(14.dp))
                // Typing clears any earlier error so it doesn't outlive the input it was about.
                LabeledField2("NAME", name, { name = it; error = null })
                MicroLabel("TYPE")
                Spacer(Modifier.height(6.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    listOf("MIKROTIK", "RUIJIE_AP", "OMADA").forEach { kind ->
                        FilterChipV4(kind, type == kind) { type = kind }
                    }
                }
                Spacer(Modifier.height(12.dp))
                // Optional: blank means a dynamic address.
                LabeledField2("NAS IP · optional, leave blank if dynamic", nasIp, { nasIp = it; error = null }, KeyboardType.Number)
                error?.let { Spacer(Modifier.height(8.dp)); Text("• $it", color = T.fault, fontSize = 12.sp, fontFamily = mono) }
                Spacer(Modifier.height(16.dp))
                // Only the name is required; a blank NAS IP is passed through as is.
                PrimaryButton("Register", enabled = name.isNotBlank(), loading = busy, onClick = {
                    scope.launch {
                        busy = true; error = null
                        // The error falls back to a fixed message when the exception has none.
                        api.registerDevice(placeId, account, name, type, nasIp)
                            .onSuccess { result = it }
                            .onFailure { e -> error = e.message ?: "Couldn't register device" }
                        busy = false
                    }
                })
            } else {
                MicroLabel("DEVICE REGISTERED", color = T.accent)
                Spacer(Modifier.height(10.dp))
                Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
                    Text("DEVICE KEY", color = T.textFaint, fontSize = 10.sp, fontFamily = mono)
                    Text(made.deviceKey, color = T.text, fontSize = 12.sp, fontFamily = mono)
                }
                // The secret block appears only when the response carries a secret. It is held
                // only in this sheet's remembered state, so dismissing the sheet drops it.
                made.radiusSecret?.let { secret ->
                    Spacer(Modifier.height(12.dp))
                    MicroLabel("RADIUS SECRET · shown once")
                    Spacer(Modifier.height(4.dp))
                    Text(secret, color = T.text, fontSize = 16.sp, fontWeight = FontWeight.Bold, fontFamily = mono)
                    Spacer(Modifier.height(8.dp))
                    GhostButton("Copy secret", onClick = { clipboard.setText(AnnotatedString(secret)) }, modifier = Modifier.fillMaxWidth())
                    Spacer(Modifier.height(4.dp))
                    Text("Save it now — it can't be read again.", color = T.warn, fontSize = 10.sp, fontFamily = mono)
                }
                Spacer(Modifier.height(16.dp))
                PrimaryButton("Done", onClick = { onDone(null) })
            }
        }
    }
}
