package tz.co.thamani.hotspot.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Phone
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import tz.co.thamani.hotspot.data.AppApi
import tz.co.thamani.hotspot.data.FloatPosition
import tz.co.thamani.hotspot.ui.theme.T

@Composable
fun AgentFloatCard(api: AppApi) {
    var reload by remember { mutableIntStateOf(0) }
    var settling by remember { mutableStateOf(false) }
    // Keyed on reload, so bumping it re-fetches the float. A failed fetch gives null rather than
    // throwing.
    val pos by produceState<FloatPosition?>(null, reload) {
        value = runCatching { api.myFloat() }.getOrNull()
    }
    // While the float is null, nothing renders, including an open settle sheet.
    val f = pos ?: return
    T.HsCard(Modifier.fillMaxWidth(), padding = 14) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            Column(Modifier.weight(1f)) {
                Text(T.tzs(f.float), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.ExtraBold, color = T.onSurface)
                Text("My float · ${T.tzs(f.due)} due", style = MaterialTheme.typography.labelSmall, color = T.outline)
            }
            OutlinedButton(onClick = { settling = true }) { Text("Settle") }
        }
    }
    if (settling) {
        SettleSheet(api, f.due.toInt(), onDone = { settled ->
            settling = false
            if (settled) reload++
        })
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SettleSheet(api: AppApi, suggested: Int, onDone: (Boolean) -> Unit) {
    val scope = rememberCoroutineScope()
    // A due of zero or less leaves the field empty rather than prefilling "0".
    var amount by remember { mutableStateOf(if (suggested > 0) suggested.toString() else "") }
    var phone by remember { mutableStateOf("") }
    var state by remember { mutableStateOf("") }   // "" | paying | done | error
    var msg by remember { mutableStateOf<String?>(null) }
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Any dismissal reports success only after a prompt was sent. A close during "paying" or after
    // an error counts as not settled, so the float is not reloaded.
    ModalBottomSheet(onDismissRequest = { onDone(state == "done") }, sheetState = sheetState,
        containerColor = T.surface) {
        Column(Modifier.fillMaxWidth().padding(22.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Text("SETTLE MY FLOAT", style = T.Small, fontWeight = FontWeight.ExtraBold, letterSpacing = 1.sp, color = T.onSurface)
            Text("Pay the lot up to HotspotHub by M-Pesa", style = MaterialTheme.typography.bodySmall, color = T.outline)

            // The length check runs on the raw input before filtering. At most 7 digits
            // (9,999,999) keeps toIntOrNull within Int range.
            PrimaryAccent("TZS", amount, { if (it.length <= 7) amount = it.filter { c -> c.isDigit() } },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))

            DarkField("M-Pesa number",
                { filled -> if (filled) "Pay using the agent's payment-collection number" else "e.g. 0700000000" },
                phone, { if (it.length <= 12) phone = it.filter { c -> c.isDigit() || c == '+' } },
                leading = { Icon(Icons.Rounded.Phone, null, tint = T.outline) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone))

            if (msg != null) {
                val err = state == "error"
                Text(msg!!, style = T.Small, fontWeight = FontWeight.Bold,
                    color = if (err) T.errText else T.okText,
                    modifier = Modifier.fillMaxWidth()
                        .background(if (err) T.errBg else T.okBg, RoundedCornerShape(11.dp)).padding(11.dp))
            }
            // Disabled while paying, so one tap sends one prompt. An empty amount shows as 0.
            PrimaryButton(if (state == "paying") "Working…" else "Pay ${T.tzs(amount.toIntOrNull() ?: 0)} →",
                enabled = state != "paying") {
                val amt = amount.toIntOrNull() ?: 0
                // The amount is checked before the phone, so only one error shows at a time.
                if (amt <= 0) { state = "error"; msg = "Enter an amount"; return@PrimaryButton }
                if (phone.isBlank()) { state = "error"; msg = "Phone number required"; return@PrimaryButton }
                state = "paying"; msg = "Sending an M-Pesa prompt to $phone…"
                // This scope is cancelled when the sheet leaves composition, so closing it
                // mid-request drops the result.
                scope.launch {
                    runCatching { api.settleFloat(amt, phone) }
                        .onSuccess { state = "done"; msg = "✓ Prompt sent. Enter your M-Pesa PIN to complete settlement." }
                        .onFailure { state = "error"; msg = it.message ?: "Top-up failed" }
                }
            }
        }
    }
}
