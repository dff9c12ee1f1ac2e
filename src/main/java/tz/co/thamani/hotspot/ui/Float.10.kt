package tz.co.thamani.hotspot.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import tz.co.thamani.hotspot.data.AppApi
import tz.co.thamani.hotspot.ui.theme.T
import tz.co.thamani.hotspot.ui.theme.grotesk
import tz.co.thamani.hotspot.ui.theme.mono

// ── Team float limit sheet ─────────────────────────────────────────
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TeamLimitSheet(api: AppApi, onDone: (Boolean) -> Unit) {
    val scope = rememberCoroutineScope()
    var limit by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    // Set by Save. onFailure resets it, so the user can correct the value and retry.
    var busy by remember { mutableStateOf(false) }

    // Dismissal is ignored while a save is running, so the sheet cannot close with false before
    // the request reports back.
    ModalBottomSheet(
        onDismissRequest = { if (!busy) onDone(false) },
        containerColor = T.surface,
        contentColor = T.text,
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 20.dp).padding(bottom = 28.dp),
        ) {
            Text("Team float limit", color = T.text, fontSize = 22.sp, fontFamily = grotesk)
            Spacer(Modifier.height(4.dp))
            Text(
                "The default ceiling every agent inherits. 0 = no limit.",
                color = T.textGhost, fontSize = 10.sp, fontFamily = mono
            )
            Spacer(Modifier.height(14.dp))

            MicroLabel("LIMIT TZS")
            // Only digits are kept, at most 7 of them, so the value is never negative and tops out
            // at 9,999,999. Any edit also clears the last error.
            OutlinedTextField(
                value = limit,
                onValueChange = { v -> limit = v.filter { it.isDigit() }.take(7); error = null },
                modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
                colors = fieldColors(),
            )

            error?.let {
                Spacer(Modifier.height(8.dp))
                Text("• $it", color = T.fault, fontSize = 12.sp, fontFamily = mono)
            }

            Spacer(Modifier.height(16.dp))
            PrimaryButton(
                text = "Save",
                onClick = {
                    busy = true; error = null
                    scope.launch {
                        // An empty field parses to null and is sent as 0, which the hint text
                        // describes as no limit. Only a successful save closes the sheet with
                        // true.
                        runCatching { api.putTeamFloatLimit(limit.toLongOrNull() ?: 0) }
                            .onSuccess { onDone(true) }
                            .onFailure { busy = false; error = it.message ?: "Failed" }
                    }
                },
                busy = busy,
            )
        }
    }
}
