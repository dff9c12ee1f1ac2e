package tz.co.thamani.hotspot.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import tz.co.thamani.hotspot.data.AppApi
import tz.co.thamani.hotspot.ui.theme.T
import tz.co.thamani.hotspot.ui.theme.grotesk
import tz.co.thamani.hotspot.ui.theme.mono

/** The settle sheet content: collects an amount and an optional phone, sends a mobile-money
 *  prompt, and shows the result; once done, offers a button that closes the sheet. */
@Composable
fun ColumnScope.settleSheetContent(
    onDone: (Boolean) -> Unit,
    scope: CoroutineScope,
    api: AppApi,
    amount: MutableState<String>,
    msg: MutableState<String?>,
    phone: MutableState<String>,
    state: MutableState<String>,
) {
    Column(Modifier.padding(horizontal = 20.dp, vertical = 0.dp).padding(bottom = 28.dp)) {
        Text("Settle float", color = T.text, fontSize = 22.sp, fontFamily = grotesk)
        Spacer(Modifier.height(4.dp))
        Text(
            "A mobile-money prompt goes to your phone — collected by your operator's gateway.",
            color = T.textGhost, fontSize = 10.sp, fontFamily = mono
        )

        Spacer(Modifier.height(14.dp))
        MicroLabel("AMOUNT TZS")
        OutlinedTextField(
            value = amount.value, onValueChange = { amountChanged(amount, msg, it) },
            singleLine = true, modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            colors = fieldColors()
        )
        Spacer(Modifier.height(10.dp))
        MicroLabel("PHONE · optional, defaults to yours")
        OutlinedTextField(
            value = phone.value, onValueChange = { phoneChanged(phone, msg, it) },
            singleLine = true, modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            colors = fieldColors()
        )

        // Status line, shown once a message is set; accent on success, fault otherwise.
        val message = msg.value
        if (message != null) {
            Spacer(Modifier.height(10.dp))
            // Only the "done" state shows the message in accent; every other state shows it as a
            // fault.
            val good = state.value == "done"
            Text(message, color = if (good) T.accent else T.fault, fontSize = 12.sp, fontFamily = mono)
        }

        Spacer(Modifier.height(16.dp))
        if (state.value == "done") {
            PrimaryButton("Done", onClick = { onDone(true) })
        } else {
            val label = when (state.value) {
                "pushing" -> "sending prompt…"
                "polling" -> "waiting for approval…"
                else -> "Send prompt"
            }
            val busy = state.value == "pushing" || state.value == "polling"
            // Enabled only for a positive whole number; an empty field, "0" or "000" keeps the
            // button off.
            val enabled = amount.value.toIntOrNull()?.let { it > 0 } ?: false
            PrimaryButton(label, onClick = { sendPrompt(scope, state, msg, api, amount, phone) }, enabled = enabled, busy = busy)
        }
    }
}

private fun amountChanged(amount: MutableState<String>, msg: MutableState<String?>, it: String) {
    // Non-digits are dropped rather than rejecting the edit, so a paste like "1,500" becomes
    // "1500".
    val digits = it.filter { c -> c.isDigit() }
    // Seven digits cap the amount at 9,999,999, so toIntOrNull on it never overflows an Int and
    // the enabled check stays valid.
    amount.value = digits.take(7)
    // Any edit clears the status line so a result never sits beside an amount it was not for.
    msg.value = null
}

private fun phoneChanged(phone: MutableState<String>, msg: MutableState<String?>, it: String) {
    phone.value = it
    msg.value = null
}

private fun sendPrompt(scope: CoroutineScope, state: MutableState<String>, msg: MutableState<String?>, api: AppApi, amount: MutableState<String>, phone: MutableState<String>) {
    // State and message change before the coroutine starts, so the label switches and the old
    // status clears on the same click.
    state.value = "pushing"
    msg.value = null
    // settleSheetSend returns a function, and the trailing () runs it inside the launched
    // coroutine.
    scope.launch { settleSheetSend(api, amount, phone, state, msg)() }
}
