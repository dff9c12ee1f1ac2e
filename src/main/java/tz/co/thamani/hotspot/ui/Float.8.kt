package tz.co.thamani.hotspot.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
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
import tz.co.thamani.hotspot.data.SellerFloat
import tz.co.thamani.hotspot.ui.theme.T
import tz.co.thamani.hotspot.ui.theme.grotesk
import tz.co.thamani.hotspot.ui.theme.mono

/**
 * Body of the seller float bottom sheet: the seller's position, recording a
 * cash collection or a write-off, and this agent's own float limit.
 */
@Composable
internal fun ColumnScope.SellerFloatSheetContent(
    s: SellerFloat,
    scope: CoroutineScope,
    onDone: () -> Unit,
    api: AppApi,
    error: MutableState<String?>,
    amount: MutableState<String>,
    note: MutableState<String>,
    busy: MutableState<Boolean>,
    limit: MutableState<String>) {
    Column(
        Modifier
            .padding(horizontal = 20.dp)
            .padding(bottom = 28.dp)
            .heightIn(max = 620.dp)
            .verticalScroll(rememberScrollState())
    ) {
        Text(s.name, color = T.text, fontSize = 22.sp, fontFamily = grotesk)
        Text(
            "balance " + money(s.position.balanceTzs) + " \u00b7 owed " + money(s.position.owedTzs),
            color = T.textFaint, fontSize = 11.sp, fontFamily = mono
        )
        val err = error.value
        if (err != null) {
            Spacer(Modifier.height(10.dp))
            Text("\u2022 " + err, color = T.fault, fontSize = 12.sp, fontFamily = mono)
        }
        Spacer(Modifier.height(16.dp))
        MicroLabel("AMOUNT TZS")
        OutlinedTextField(
            value = amount.value,
            onValueChange = {
                amount.value = it
                error.value = null
            },
            modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
            colors = fieldColors()
        )
        Spacer(Modifier.height(10.dp))
        MicroLabel("NOTE \u00b7 optional")
        OutlinedTextField(
            value = note.value,
            onValueChange = { note.value = it },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            colors = fieldColors()
        )
        Spacer(Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            GhostButton("Record cash", {
                // toLongOrNull gives null for blank, non-digit or out-of-range text, so "",
                // "1,000" and a 20-digit entry all become 0 and fall into the positive-amount
                // error.
                val amt = amount.value.toLongOrNull() ?: 0L
                // A seller id of "demo" is rejected here before any request is sent.
                if (amt <= 0L) error.value = "Enter a positive TZS amount."
                else if (s.sellerId == "demo") error.value = "Demo row — open a real seller's Float to record a collection."
                else {
                    // Busy is set before the coroutine starts and cleared after either outcome, so
                    // it spans the whole request.
                    busy.value = true
                    // The old message is cleared so a stale failure is not shown during the new
                    // request.
                    error.value = null
                    scope.launch {
                        val r = api.recordSellerCollection(s.sellerId!!, amt, note.value)
                        // A null result is read as the hub being unreachable; onDone runs only on
                        // a non-null result, so the sheet stays open after a failure.
                        if (r == null) error.value = "Couldn't reach CONTROL-PLANE — is the hub running and this MC's scope allowed?"
                        else onDone()
                        busy.value = false
                    }
                }
            }, Modifier.weight(1f))
            GhostButton("Write off", {
                val amt = amount.value.toLongOrNull() ?: 0L
                if (amt <= 0L) error.value = "Enter a positive TZS amount."
                else {
                    busy.value = true
                    error.value = null
                    scope.launch {
                        val r = api.recordSellerWriteOff(s.sellerId!!, amt, note.value)
                        if (r == null) error.value = "Couldn't reach CONTROL-PLANE — is the hub running and this MC's scope allowed?"
                        else onDone()
                        busy.value = false
                    }
                }
            }, Modifier.weight(1f), T.warn)
        }
        Spacer(Modifier.height(18.dp))
        Hairline()
        Spacer(Modifier.height(14.dp))
        // 0 is a valid value here, meaning the agent follows the team limit.
        MicroLabel("THIS AGENT'S LIMIT \u00b7 0 = follow team")
        OutlinedTextField(
            value = limit.value,
            onValueChange = {
                limit.value = it
                error.value = null
            },
            modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
            colors = fieldColors()
        )
        Spacer(Modifier.height(10.dp))
        PrimaryButton("Save limit", {
            // Unlike the amount fields, blank or out-of-range text is not coerced to 0, so only a
            // typed "0" selects the team limit.
            val lim = limit.value.toLongOrNull()
            // Negative limits are refused; 0 and anything above it go to setSellerLimit.
            if (lim == null || lim < 0L) error.value = "Enter a limit in TZS, or 0 to follow the team."
            else {
                busy.value = true
                error.value = null
                scope.launch {
                    val r = api.setSellerLimit(s.sellerId!!, lim)
                    if (r == null) error.value = "Couldn't reach CONTROL-PLANE — is the hub running and this MC's scope allowed?"
                    else onDone()
                    busy.value = false
                }
            }
        }, busy = busy.value)
    }
}
