package tz.co.thamani.hotspot.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import tz.co.thamani.hotspot.data.Account
import tz.co.thamani.hotspot.data.AppApi
import tz.co.thamani.hotspot.ui.theme.T
import tz.co.thamani.hotspot.ui.theme.grotesk
import tz.co.thamani.hotspot.ui.theme.mono

/** Body of the create/edit site bottom sheet. */
@Composable
private fun ColumnScope.PlaceFormSheetContent(
    editMode: Boolean, scope: CoroutineScope, editId: Long?,
    api: AppApi, account: Account,
    onDone: (MapPlace?) -> Unit, onDeleted: (() -> Unit)?,
    nameState: MutableState<String>, errorState: MutableState<String?>,
    locationState: MutableState<String>, notesState: MutableState<String>,
    busyState: MutableState<Boolean>,
) {
    // Height is capped at 600dp and scrolls past that, so a tall form cannot outgrow the sheet.
    Column(
        Modifier.padding(horizontal = 20.dp).padding(bottom = 28.dp).heightIn(max = 600.dp).verticalScroll(rememberScrollState()),
    ) {
        Text(if (editMode) "Edit site" else "New site", color = T.text, fontFamily = grotesk, fontSize = 22.sp)
        Spacer(Modifier.height(14.dp))
        // Every edit clears the error so a stale message does not outlive the input that caused
        // it.
        LabeledField2("NAME", nameState.value, { nameState.value = it; errorState.value = null })
        LabeledField2("LOCATION", locationState.value, { locationState.value = it; errorState.value = null })
        LabeledField2("NOTES · optional", notesState.value, { notesState.value = it; errorState.value = null })
        Text(
            "The pin comes from a device's GPS fix, not a typed address — no address search here.",
            color = T.textGhost, fontFamily = mono, fontSize = 10.sp
        )
        val error = errorState.value
        if (error != null) {
            Spacer(Modifier.height(8.dp))
            Text("• $error", color = T.fault, fontFamily = mono, fontSize = 12.sp)
        }
        Spacer(Modifier.height(16.dp))
        // Enabled only for a non-blank name; location and notes may be blank.
        PrimaryButton(
            text = if (editMode) "Save" else "Create site",
            onClick = {
                busyState.value = true
                errorState.value = null
                scope.launch {
                    // Any thrown error becomes inline text: an ApiException shows its own message,
                    // anything else a generic line.
                    runCatching {
                        // A non-null editId picks update over create; editMode only switches the
                        // labels.
                        if (editId != null) {
                            api.updateMapPlace(editId, account.token, nameState.value, locationState.value, notesState.value)
                        } else {
                            api.createMapPlace(account.token, nameState.value, locationState.value, notesState.value)
                        }
                    }.fold(
                        onSuccess = { place -> onDone(place) },
                        onFailure = { e -> errorState.value = if (e is ApiException) e.message else "Couldn't save" }
                    )
                    // Runs after either outcome, so the button leaves its busy state even when
                    // onDone or the error path ran.
                    busyState.value = false
                }
            },
            enabled = nameState.value.isNotBlank(),
            busy = busyState.value,
        )
        // Delete appears only when editing an existing site and the caller supplied a delete
        // callback.
        if (editId != null && onDeleted != null) {
            Spacer(Modifier.height(8.dp))
            GhostButton(
                "Delete site",
                {
                    busyState.value = true
                    errorState.value = null
                    scope.launch {
                        // onDeleted runs before onDone(null); a null place tells the caller that
                        // nothing remains to show.
                        runCatching<Unit> { api.deleteMapPlace(editId) }
                            .onSuccess { onDeleted(); onDone(null) }
                            .onFailure { e -> errorState.value = if (e is ApiException) e.message else "Couldn't delete" }
                        busyState.value = false
                    }
                },
                Modifier.fillMaxWidth(), color = T.fault
            )
        }
    }
}
