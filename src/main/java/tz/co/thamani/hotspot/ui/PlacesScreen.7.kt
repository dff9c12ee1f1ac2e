package tz.co.thamani.hotspot.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import tz.co.thamani.hotspot.data.Account
import tz.co.thamani.hotspot.data.AppApi
import tz.co.thamani.hotspot.data.Place
import tz.co.thamani.hotspot.ui.theme.T

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PlaceFormSheet(api: AppApi, account: Account, existing: Place?, editId: Long? = null, onDone: (Boolean) -> Unit, onDeleted: (() -> Unit)? = null) {
    val scope = rememberCoroutineScope()
    val editMode = editId != null || existing != null
    // These values are taken from existing only on first composition; a later change to existing
    // does not reset what the user typed.
    var name by remember { mutableStateOf(existing?.name ?: "") }
    var location by remember { mutableStateOf(existing?.location ?: "") }
    var notes by remember { mutableStateOf(existing?.notes ?: "") }
    var busy by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }
    // Skipping the half-expanded state makes the sheet open fully, so every field and button is
    // visible at once.
    val sheetState = androidx.compose.material3.rememberModalBottomSheetState(skipPartiallyExpanded = true)
    androidx.compose.material3.ModalBottomSheet(
        onDismissRequest = { onDone(false) },
        sheetState = sheetState,
        containerColor = T.surface
    ) {
        // The padding order keeps the sheet clear of the status bar and navigation bar, and lifts
        // it above the keyboard while a field is being typed in.
        Column(Modifier.statusBarsPadding().padding(horizontal = 16.dp).navigationBarsPadding().imePadding()) {
            Text(if (editMode) "Edit Place" else "New Place", color = T.text, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(10.dp))
            Field("Place name", name) { name = it }
            Spacer(Modifier.height(8.dp))
            Text("Default location (optional: used when printing vouchers)", color = T.textMuted, fontSize = 11.sp)
            Field("Anytime, Morning, Off peak…", location) { location = it }
            Spacer(Modifier.height(8.dp))
            Text("Notes / instructions (optional: shown in the receipt)", color = T.textMuted, fontSize = 11.sp)
            Field("Phone or access details", notes, lines = 3) { notes = it }
            err?.let { Spacer(Modifier.height(6.dp)); Text(it, color = T.red, fontSize = 11.sp) }
            Spacer(Modifier.height(12.dp))
            // Delete is offered only when editing and when the caller supplies onDeleted.
            if (editMode && onDeleted != null) {
                Btn("Delete place", T.red, enabled = !busy) {
                    busy = true; err = null
                    scope.launch {
                        val r = api.call { deletePlace(account.naspurl, account.username, account.token, editId!!) }
                        busy = false
                        // A null result from api.call counts as failure; the fixed message is
                        // shown when api.error is null.
                        if (r != null) onDeleted() else err = api.error ?: "Could not delete"
                    }
                }
                Spacer(Modifier.height(10.dp))
            }
            Btn(if (editMode) "Save Changes" else "Add Place", T.accent, enabled = !busy) {
                // A whitespace-only name is rejected before any request, and busy stays false.
                if (name.isBlank()) { err = "Enter a place name."; return@Btn }
                // While busy, both buttons are disabled, so the same request cannot be sent twice.
                busy = true; err = null
                scope.launch {
                    val r = api.call {
                        if (editMode) editPlace(account.naspurl, account.username, account.token, editId!!, name, location, notes)
                        else addPlace(account.naspurl, account.username, account.token, name, location, notes)
                    }
                    busy = false
                    // onDone(true) is reached only after a successful save; dismissing the sheet
                    // reports false.
                    if (r != null) onDone(true) else err = api.error ?: "Could not save"
                }
            }
            if (busy) {
                Spacer(Modifier.height(10.dp))
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = T.accent, modifier = Modifier.size(28.dp), strokeWidth = 2.5.dp) }
            }
            Spacer(Modifier.height(14.dp))
        }
    }
}
