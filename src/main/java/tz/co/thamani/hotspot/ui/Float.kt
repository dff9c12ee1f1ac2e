package tz.co.thamani.hotspot.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tz.co.thamani.hotspot.data.ApiResult
import tz.co.thamani.hotspot.data.AppApi
import tz.co.thamani.hotspot.data.FloatPosition
import tz.co.thamani.hotspot.data.FloatView
import tz.co.thamani.hotspot.ui.theme.T
import tz.co.thamani.hotspot.ui.theme.mono

/**
 * The live float / settlement card. Shows nothing until there is a float to
 * settle (a limit is assigned, cash is held, or selling is blocked).
 */
@Composable
fun AgentFloatCard(api: AppApi) {
    var reload by remember { mutableIntStateOf(0) }
    var settling by remember { mutableStateOf(false) }

    // Bumping reload re-runs this fetch. Any non-Ok result or non-agent view gives null.
    val position by produceState<FloatPosition?>(initialValue = null, reload) {
        value = ((api.float() as? ApiResult.Ok)?.data as? FloatView.Agent)?.f?.position
    }
    val p = position ?: return // hide for non-agents, on error, or before the first load

    // There is nothing to settle when no cash is held, no limit is set and selling is open.
    if (p.balanceTzs <= 0 && p.limitTzs <= 0 && !p.blocked) return

    val danger = p.blocked
    // Warning means headroom is under 20% of the limit. With a limit of 100,000 TZS, headroom of
    // 19,999 warns and 20,000 does not. It never warns when there is no limit or when already
    // blocked.
    val warning = !danger && p.limitTzs > 0 && p.headroomTzs < p.limitTzs * 0.2
    val edge = when {
        danger -> T.fault
        warning -> T.warn
        else -> T.rule
    }

    Column(
        Modifier
            .fillMaxWidth()
            .border(1.dp, edge.copy(alpha = 0.6f), RoundedCornerShape(16.dp))
            .padding(16.dp)
    ) {
        MicroLabel("FLOAT · CASH TO HAND OVER", tone = if (danger) T.fault else T.textFaint)
        Spacer(Modifier.height(6.dp))
        BigStat(money(p.balanceTzs), "TZS", tone = if (danger) T.fault else T.text, false)
        Spacer(Modifier.height(10.dp))

        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            StatColumn("OWED", money(p.owedTzs), modifier = Modifier.weight(1f))
            StatColumn("LIMIT", if (p.limitTzs > 0) money(p.limitTzs) else "none", modifier = Modifier.weight(1f))
            StatColumn(
                "HEADROOM",
                if (p.limitTzs > 0) money(p.headroomTzs) else "—",
                modifier = Modifier.weight(1f),
                tone = if (p.headroomTzs < 0) T.fault else T.text,
            )
        }

        if (danger) {
            Spacer(Modifier.height(8.dp))
            Text(
                "⚠ Selling is blocked. Pay ${money(p.toUnblockTzs)} to reopen (${money(p.clearedTzs)} paid so far).",
                color = T.fault, fontSize = 11.sp, fontFamily = mono,
            )
        }

        // The button also shows when blocked with a zero balance, so the agent can still pay to
        // reopen.
        if (p.balanceTzs > 0 || p.blocked) {
            Spacer(Modifier.height(12.dp))
            PrimaryButton(
                text = if (danger) "Pay to reopen" else "Settle now",
                onClick = { settling = true },
            )
        }
    }

    // When blocked with a positive unblock amount, that amount is suggested. Otherwise the full
    // balance is, even when blocked.
    val needed = if (p.blocked && p.toUnblockTzs > 0) p.toUnblockTzs else p.balanceTzs
    if (settling) {
        // coerceAtLeast keeps a negative balance from pre-filling a negative amount.
        SettleSheet(api, needed.toInt().coerceAtLeast(0)) { recorded ->
            settling = false
            // Only a recorded hand-over refetches the float. Dismissing just closes the sheet.
            if (recorded) reload++
        }
    }
}

/** Record a hand-over of float cash through `settleFloat`. */
@Composable
private fun SettleSheet(api: AppApi, suggested: Int, onDone: (Boolean) -> Unit) {
    // remember has no key, so the suggestion is read once. A later change to it does not reset an
    // open sheet's amount.
    var amount by remember { mutableStateOf(suggested) }
    var reference by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    var err by remember { mutableStateOf<String?>(null) }
    var sending by remember { mutableStateOf(false) }

    Sheet(title = "Record a hand-over", onDismiss = { onDone(false) }) {
        Text(
            "You are recording cash paid to the manager or an owner. This is not a letting, " +
                "so it does not need your password. The account that receives it is fixed for " +
                "your role and fed back to the wallet with the reference you enter, which is " +
                "why cash at hand never drifts from what was paid.",
            color = T.textDim, fontSize = 12.sp,
        )
        Spacer(Modifier.height(12.dp))

        LabeledField("AMOUNT (TZS)") {
            AmountInput(amount = amount, onChange = { amount = it })
        }
        Spacer(Modifier.height(10.dp))
        LabeledField("MNO / INSTITUTION REFERENCE") {
            ThTextField(reference, { reference = it }, placeholder = "e.g. QK8291ABCD")
        }
        Spacer(Modifier.height(10.dp))
        LabeledField("NOTE (OPTIONAL)") {
            ThTextField(note, { note = it })
        }

        err?.let { ErrorText(it) }
        Spacer(Modifier.height(12.dp))
        // Only the reference is required here. The amount is sent as entered.
        PrimaryButton(
            text = "Record hand-over",
            loading = sending,
            enabled = reference.isNotBlank(),
            onClick = {
                sending = true; err = null
                CoroutineScope(Dispatchers.Main).launch {
                    when (val r = api.settleFloat(amount, reference.trim(), note.trim())) {
                        is ApiResult.Ok -> onDone(true)
                        is ApiResult.Err -> {
                            // sending is reset only on failure, so the button can be retried. On
                            // success the sheet closes instead.
                            err = r.message.replaceFirstChar { it.uppercase() }
                            sending = false
                        }
                    }
                }
            },
        )
    }
}
