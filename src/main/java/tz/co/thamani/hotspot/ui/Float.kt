/*
 * Shows how much float cash an agent holds and lets it be settled or managed, from both the
 * agent's and the seller's side. On the agent side, AgentFloatCard loads the agent's own position
 * from `api.float()` and hides itself when there is nothing to settle. Otherwise it opens
 * SettleSheet, which sends a mobile-money prompt with `settleStart` and polls `settleStatus`
 * through sendPrompt and settleSheetSend. On the seller side, FloatScreen loads the team view and
 * lists agents with TeamSellers. A tap opens SellerFloatSheet (record cash, write off, per-agent
 * limit), and "Team limit" opens TeamLimitSheet. Each sheet reports back a Boolean, and only true
 * bumps a reload key, which re-runs the load.
 */
package tz.co.thamani.hotspot.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.rounded.Phone
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import tz.co.thamani.hotspot.data.ApiResult
import tz.co.thamani.hotspot.data.AppApi
import tz.co.thamani.hotspot.data.FloatPosition
import tz.co.thamani.hotspot.data.FloatView
import tz.co.thamani.hotspot.data.SellerFloat
import tz.co.thamani.hotspot.data.TeamFloat
import tz.co.thamani.hotspot.ui.theme.T
import tz.co.thamani.hotspot.ui.theme.grotesk
import tz.co.thamani.hotspot.ui.theme.mono

/**
 * The live float / settlement card. Shows nothing until there is a float to
 * settle (a limit is assigned, cash is held, or selling is blocked).
 */
@Composable
fun AgentFloatCard(api: AppApi) {
    // Key of the produceState below; incrementing it after a recorded settlement re-runs the
    // fetch, so the card shows the new position.
    var reload by remember { mutableIntStateOf(0) }
    // True while SettleSheet is on screen; the button sets it and the sheet's onDone clears it.
    var settling by remember { mutableStateOf(false) }

    // produceState restarts its block whenever `reload` changes; because the value starts as null,
    // the card renders nothing until the first fetch finishes.
    val position by produceState<FloatPosition?>(initialValue = null, reload) {
        // The safe casts turn an Err, or any view that is not FloatView.Agent, into null. The
        // value is set once per load and is not retried.
        value = ((api.float() as? ApiResult.Ok)?.data as? FloatView.Agent)?.f?.position
    }
    // An early return from a composable emits nothing, so the settle sheet further down is skipped
    // as well while there is no position.
    val p = position ?: return // hide for non-agents, on error, or before the first load

    // With balance 0, limit 0 and not blocked, the card stays hidden. A blocked agent with a zero
    // balance still sees it, so they can pay to reopen.
    if (p.balanceTzs <= 0 && p.limitTzs <= 0 && !p.blocked) return

    val danger = p.blocked
    // Warns when headroom falls below 20% of the limit. With a limit of 100,000, headroom of
    // 15,000 is below 20,000 and warns, while 25,000 does not. A limit of 0 never warns, and a
    // blocked card is danger rather than warning.
    val warning = !danger && p.limitTzs > 0 && p.headroomTzs < p.limitTzs * 0.2
    // Border colour: fault when blocked, warn near the limit, the plain rule colour otherwise.
    val edge = when {
        danger -> T.fault
        warning -> T.warn
        else -> T.rule
    }

    // The border takes the chosen edge colour at 60% alpha, so the whole card signals its state.
    Column(
        Modifier
            .fillMaxWidth()
            .border(1.dp, edge.copy(alpha = 0.6f), RoundedCornerShape(16.dp))
            .padding(16.dp)
    ) {
        MicroLabel("FLOAT · CASH TO HAND OVER", color = if (danger) T.fault else T.textFaint)
        Spacer(Modifier.height(6.dp))
        // The balance is drawn in the fault tone when selling is blocked, matching the border and
        // label.
        BigStat(money(p.balanceTzs), "TZS", tone = if (danger) T.fault else T.text, false)
        Spacer(Modifier.height(10.dp))

        // Three equal-weight columns split the row width evenly between owed, limit and headroom.
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            StatColumn("OWED", money(p.owedTzs), modifier = Modifier.weight(1f))
            // A limit of 0 or less shows "none", and headroom shows "—" because there is no
            // ceiling to measure against.
            StatColumn("LIMIT", if (p.limitTzs > 0) money(p.limitTzs) else "none", modifier = Modifier.weight(1f))
            // The headroom colour depends only on its sign, so a negative headroom is drawn in
            // fault even while the limit is shown.
            StatColumn(
                "HEADROOM",
                if (p.limitTzs > 0) money(p.headroomTzs) else "—",
                modifier = Modifier.weight(1f),
                color = if (p.headroomTzs < 0) T.fault else T.text,
            )
        }

        // When blocked, the card spells out the amount still needed to reopen and how much has
        // already been cleared.
        if (danger) {
            Spacer(Modifier.height(8.dp))
            Text(
                "⚠ Selling is blocked. Pay ${money(p.toUnblockTzs)} to reopen (${money(p.clearedTzs)} paid so far).",
                color = T.fault, fontSize = 11.sp, fontFamily = mono,
            )
        }

        // The settle button appears only when there is cash to hand over or selling is blocked; a
        // card with a limit but no balance shows only the figures.
        if (p.balanceTzs > 0 || p.blocked) {
            Spacer(Modifier.height(12.dp))
            PrimaryButton(
                text = if (danger) "Pay to reopen" else "Settle now",
                onClick = { settling = true },
            )
        }
    }

    // Amount suggested to the sheet: when blocked with a positive amount to unblock, that amount;
    // otherwise the full balance. For example, blocked with toUnblock 30,000 and balance 120,000
    // suggests 30,000, while blocked with toUnblock 0 suggests 120,000.
    val needed = if (p.blocked && p.toUnblockTzs > 0) p.toUnblockTzs else p.balanceTzs
    if (settling) {
        // toInt drops any fraction and coerceAtLeast(0) turns a negative figure into 0, which
        // SettleSheet shows as an empty field. Only a confirmed payment (recorded true) reloads
        // the card.
        SettleSheet(api, needed.toInt().coerceAtLeast(0)) { recorded ->
            settling = false
            if (recorded) reload++
        }
    }
}

/**
 * The settle sheet: a mobile-money prompt for [suggested] TZS (left empty when 0), sent with
 * `settleStart` and polled with `settleStatus` by [SettleSheetContent]. Any dismissal reports
 * success only once the payment is confirmed.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SettleSheet(api: AppApi, suggested: Int, onDone: (Boolean) -> Unit) {
    // This scope belongs to the sheet's place in composition. When `settling` goes false and the
    // sheet leaves composition, the scope is cancelled, and any polling coroutine with it.
    val scope = rememberCoroutineScope()
    // The state holders are remembered once per time the sheet appears and are passed on as
    // MutableState objects, so SettleSheetContent and the helpers below write to them directly.
    val amount = remember { mutableStateOf(if (suggested > 0) suggested.toString() else "") }
    val phone = remember { mutableStateOf("") }
    // Besides the listed values, `state` drives the button label, the busy flag and the colour of
    // the message.
    val state = remember { mutableStateOf("") }   // "" | pushing | polling | done | error
    val msg = remember { mutableStateOf<String?>(null) }
    // skipPartiallyExpanded opens the sheet fully rather than at half height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // A swipe or outside tap while the prompt is still pending reports false, so the card does not
    // reload until the payment is confirmed.
    ModalBottomSheet(onDismissRequest = { onDone(state.value == "done") }, sheetState = sheetState, containerColor = T.surface) {
        SettleSheetContent(onDone, scope, api, amount, msg, phone, state)
    }
}

/** Record a hand-over of float cash through `settleFloat`. Alternate settle sheet; the card uses [SettleSheet]. */
@Composable
private fun SettleSheetAlt(api: AppApi, suggested: Int, onDone: (Boolean) -> Unit) {
    // The amount is held as an Int; AmountInput shows 0 as an empty field and keeps it to at most
    // 7 digits.
    var amount by remember { mutableStateOf(suggested) }
    var reference by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    var err by remember { mutableStateOf<String?>(null) }
    var sending by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Any dismissal reports false; only a successful `settleFloat` call reports true.
    Sheet(title = "Record a hand-over", onDismiss = { onDone(false) }) {
        Text(
            "You are recording cash paid to the manager or an owner. This is not a letting, " +
                "so it does not need your password. The account that receives it is fixed for " +
                "your role and fed back to the wallet with the reference you enter, which is " +
                "why cash at hand never drifts from what was paid.",
            color = T.textDim, fontSize = 12.sp,
        )
        Spacer(Modifier.height(12.dp))

        // Each LabeledField adds a micro label directly above its input in this column.
        LabeledField("AMOUNT (TZS)") {
            AmountInput(amount = amount, onChange = { amount = it })
        }
        Spacer(Modifier.height(10.dp))
        LabeledField("MNO / INSTITUTION REFERENCE") {
            // The placeholder only hints at the shape of a reference; the field itself accepts any
            // text.
            ThTextField(reference, { reference = it }, placeholder = "e.g. QK8291ABCD")
        }
        Spacer(Modifier.height(10.dp))
        LabeledField("NOTE (OPTIONAL)") {
            ThTextField(note, { note = it })
        }

        // The error line sits above the button and is cleared each time a new request starts.
        err?.let { ErrorText(it) }
        Spacer(Modifier.height(12.dp))
        // The button is enabled only once the reference is non-blank. `sending` is set before the
        // launch, so the button shows busy while the request runs. It is reset only on Err,
        // because Ok closes the sheet through onDone.
        PrimaryButton(
            text = "Record hand-over",
            busy = sending,
            enabled = reference.isNotBlank(),
            onClick = {
                sending = true; err = null
                scope.launch {
                    // Reference and note are trimmed before sending, and the amount is sent as
                    // held.
                    when (val r = api.settleFloat(amount, reference.trim(), note.trim())) {
                        is ApiResult.Ok -> onDone(true)
                        is ApiResult.Err -> {
                            // The server message has its first character upper-cased, so "invalid
                            // reference" shows as "Invalid reference".
                            err = r.message.replaceFirstChar { it.uppercase() }
                            sending = false
                        }
                    }
                }
            },
        )
    }
}

/** A bottom sheet with a [title] over [content], laid out like the other sheets. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun Sheet(title: String, onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // The sheet state is created inline on each composition of Sheet; skipPartiallyExpanded opens
    // it at full height.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true), containerColor = T.surface) {
        Column(Modifier.padding(horizontal = 20.dp).padding(bottom = 28.dp)) {
            Text(title, color = T.text, fontSize = 22.sp, fontFamily = grotesk)
            Spacer(Modifier.height(12.dp))
            // The content runs inside the padded Column, so its children stack under the title.
            content()
        }
    }
}

/** A micro label over the field given as [content]. */
@Composable
private fun LabeledField(label: String, content: @Composable () -> Unit) {
    // The label and field are emitted straight into the caller's layout with no wrapper of their
    // own, so they stack in the enclosing Column.
    MicroLabel(label)
    content()
}

/** A whole-TZS amount field: digits only, at most 7 of them; 0 shows as empty. */
@Composable
private fun AmountInput(amount: Int, onChange: (Int) -> Unit) {
    // Non-digits are dropped, at most 7 digits are kept, and the result is parsed, with no digits
    // becoming 0. For example, "12a,345" becomes 12345. Seven digits top out at 9,999,999, which
    // fits an Int.
    OutlinedTextField(
        value = if (amount > 0) amount.toString() else "",
        onValueChange = { onChange(it.filter(Char::isDigit).take(7).toIntOrNull() ?: 0) },
        modifier = Modifier.fillMaxWidth(), singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), colors = fieldColors(),
    )
}

/**
 * A single-line text field with the shared field colours; the placeholder is drawn only when one
 * is given.
 */
@Composable
private fun ThTextField(value: String, onChange: (String) -> Unit, placeholder: String? = null) {
    OutlinedTextField(
        value = value, onValueChange = onChange, modifier = Modifier.fillMaxWidth(), singleLine = true,
        placeholder = placeholder?.let { { Text(it, color = T.textGhost, fontFamily = mono) } }, colors = fieldColors(),
    )
}

/**
 * Brings its own spacer, so callers can place it directly under a field.
 */
@Composable
private fun ErrorText(text: String) {
    Spacer(Modifier.height(8.dp))
    Text("• $text", color = T.fault, fontSize = 12.sp, fontFamily = mono)
}

/** Alternate, compact float card; the home screen uses [AgentFloatCard]. */
@Composable
fun AgentFloatCardAlt(api: AppApi) {
    var reload by remember { mutableIntStateOf(0) }
    var settling by remember { mutableStateOf(false) }
    // The same reload-key pattern as AgentFloatCard. Here runCatching also turns a thrown
    // exception into null, which hides the card.
    val pos by produceState<FloatPosition?>(null, reload) {
        value = runCatching { ((api.float() as? ApiResult.Ok)?.data as? FloatView.Agent)?.f?.position }.getOrNull()
    }
    // Unlike AgentFloatCard, this card shows whenever a position loaded, even with zero balance
    // and no limit.
    val f = pos ?: return
    Column(Modifier.fillMaxWidth().background(T.surface, RoundedCornerShape(14.dp)).padding(14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            Column(Modifier.weight(1f)) {
                Text(tzs(f.balanceTzs), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.ExtraBold, color = T.text)
                Text("My float · ${tzs(f.owedTzs)} due", style = MaterialTheme.typography.labelSmall, color = T.textDim)
            }
            OutlinedButton(onClick = { settling = true }) { Text("Settle") }
        }
    }
    if (settling) {
        // It suggests the owed amount, truncated to whole TZS. Since SettleSheet fills the field
        // only for a suggestion above 0, a zero or negative owed amount leaves it empty.
        SettleSheet(api, f.owedTzs.toInt(), onDone = { settled ->
            settling = false
            if (settled) reload++
        })
    }
}

/** Alternate settle sheet: one M-Pesa prompt through `settleStart`, without polling. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SettleSheetAlt2(api: AppApi, suggested: Int, onDone: (Boolean) -> Unit) {
    val scope = rememberCoroutineScope()
    // The amount is prefilled only for a positive suggestion; 0 or less starts empty.
    var amount by remember { mutableStateOf(if (suggested > 0) suggested.toString() else "") }
    var phone by remember { mutableStateOf("") }
    // In this sheet, "done" means the prompt was sent, not that payment was confirmed, so
    // dismissing it reports true without any polling.
    var state by remember { mutableStateOf("") }   // "" | paying | done | error
    var msg by remember { mutableStateOf<String?>(null) }
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    ModalBottomSheet(onDismissRequest = { onDone(state == "done") }, sheetState = sheetState,
        containerColor = T.surface) {
        Column(Modifier.fillMaxWidth().padding(22.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Text("SETTLE MY FLOAT", style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.ExtraBold, letterSpacing = 1.sp, color = T.text)
            Text("Pay the lot up to your operator by M-Pesa", style = MaterialTheme.typography.bodySmall, color = T.textDim)

            // The length is checked before filtering, so an edit longer than 7 characters is
            // rejected whole. Shorter text keeps only its digits.
            OutlinedTextField(amount, { if (it.length <= 7) amount = it.filter { c -> c.isDigit() } },
                label = { Text("TZS") }, colors = fieldColors(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))

            // The phone keeps digits and '+', up to 12 characters, with the length checked on the
            // raw text before filtering.
            OutlinedTextField(phone, { if (it.length <= 12) phone = it.filter { c -> c.isDigit() || c == '+' } },
                label = { Text("M-Pesa number") }, colors = fieldColors(),
                supportingText = { Text(if (phone.isNotEmpty()) "Pay using the agent's payment-collection number" else "e.g. 0700000000") },
                leadingIcon = { Icon(Icons.Rounded.Phone, null, tint = T.textDim) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone))

            // The message box is tinted fault only in the error state; any other state with a
            // message uses the ok tint.
            if (msg != null) {
                val err = state == "error"
                Text(msg!!, style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold,
                    color = if (err) T.fault else T.ok,
                    modifier = Modifier.fillMaxWidth()
                        .background(if (err) T.fault.copy(alpha = 0.12f) else T.ok.copy(alpha = 0.12f), RoundedCornerShape(11.dp)).padding(11.dp))
            }
            // The label parses the current amount, showing 0 while the field is empty. The click
            // checks for a positive amount and then a non-blank phone. On failure it sets the
            // error state and returns without launching, and the button is disabled only while
            // paying.
            PrimaryButton(if (state == "paying") "Working…" else "Pay ${tzs((amount.toIntOrNull() ?: 0).toDouble())} →",
                enabled = state != "paying", onClick = {
                val amt = amount.toIntOrNull() ?: 0
                if (amt <= 0) { state = "error"; msg = "Enter an amount"; return@PrimaryButton }
                if (phone.isBlank()) { state = "error"; msg = "Phone number required"; return@PrimaryButton }
                state = "paying"; msg = "Sending an M-Pesa prompt to $phone…"
                scope.launch {
                    // One `settleStart` call with no polling: Ok moves to done, while Err shows
                    // the server message, or "Top-up failed" when that message is blank.
                    when (val r = api.settleStart(amt, phone)) {
                        is ApiResult.Ok -> { state = "done"; msg = "✓ Prompt sent. Enter your M-Pesa PIN to complete settlement." }
                        is ApiResult.Err -> { state = "error"; msg = r.message.ifBlank { "Top-up failed" } }
                    }
                }
            })
        }
    }
}

/** The settle sheet content: collects an amount and an optional phone, sends a mobile-money
 *  prompt, and shows the result; once done, offers a button that closes the sheet. */
@Composable
fun ColumnScope.SettleSheetContent(
    onDone: (Boolean) -> Unit,
    scope: CoroutineScope,
    api: AppApi,
    amount: MutableState<String>,
    msg: MutableState<String?>,
    phone: MutableState<String>,
    state: MutableState<String>,
) {
    // Content column of the settle sheet; its own bottom padding keeps the buttons clear of the
    // sheet edge.
    Column(Modifier.padding(horizontal = 20.dp, vertical = 0.dp).padding(bottom = 28.dp)) {
        Text("Settle float", color = T.text, fontSize = 22.sp, fontFamily = grotesk)
        Spacer(Modifier.height(4.dp))
        Text(
            "A mobile-money prompt goes to your phone — collected by your operator's gateway.",
            color = T.textGhost, fontSize = 10.sp, fontFamily = mono
        )

        Spacer(Modifier.height(14.dp))
        MicroLabel("AMOUNT TZS")
        // Edits go through amountChanged, which keeps digits only and clears the status message.
        OutlinedTextField(
            value = amount.value, onValueChange = { amountChanged(amount, msg, it) },
            singleLine = true, modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            colors = fieldColors()
        )
        Spacer(Modifier.height(10.dp))
        // The phone may be left blank; settleSheetSend then sends null instead of a number.
        MicroLabel("PHONE · optional, defaults to yours")
        // Phone edits pass through phoneChanged unfiltered and also clear the status message.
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
            // Only "done" counts as success; a message in any other state, which in practice is
            // "error", is drawn in the fault colour.
            val good = state.value == "done"
            Text(message, color = if (good) T.accent else T.fault, fontSize = 12.sp, fontFamily = mono)
        }

        Spacer(Modifier.height(16.dp))
        // Once confirmed, the send button is replaced by Done, which closes the sheet and reports
        // true so the card reloads.
        if (state.value == "done") {
            PrimaryButton("Done", onClick = { onDone(true) })
        } else {
            // The label follows the send steps: "pushing" while `settleStart` runs, "polling"
            // while waiting for approval, and "Send prompt" otherwise, including after an error so
            // the user can retry.
            val label = when (state.value) {
                "pushing" -> "sending prompt…"
                "polling" -> "waiting for approval…"
                else -> "Send prompt"
            }
            // The button shows busy for both in-flight states.
            val busy = state.value == "pushing" || state.value == "polling"
            // Enabled only when the amount parses to a positive Int; an empty field parses to null
            // and disables it. The 7-digit cap from amountChanged keeps every entry within Int
            // range.
            val enabled = amount.value.toIntOrNull()?.let { it > 0 } ?: false
            PrimaryButton(label, onClick = { sendPrompt(scope, state, msg, api, amount, phone) }, enabled = enabled, busy = busy)
        }
    }
}

/**
 * Keeps digits only, then the first 7. For example, "1,500" becomes "1500". Any edit clears a
 * stale status message.
 */
private fun amountChanged(amount: MutableState<String>, msg: MutableState<String?>, text: String) {
    val digits = text.filter { c -> c.isDigit() }
    amount.value = digits.take(7)
    msg.value = null
}

/**
 * The phone is stored exactly as typed; trimming and the blank check happen in settleSheetSend.
 */
private fun phoneChanged(phone: MutableState<String>, msg: MutableState<String?>, text: String) {
    phone.value = text
    msg.value = null
}

/**
 * State and message change before the coroutine starts, so the label and busy flag switch as soon
 * as the button is tapped.
 */
private fun sendPrompt(scope: CoroutineScope, state: MutableState<String>, msg: MutableState<String?>, api: AppApi, amount: MutableState<String>, phone: MutableState<String>) {
    state.value = "pushing"
    msg.value = null
    // settleSheetSend only builds the suspend lambda; the trailing () runs it inside the launched
    // coroutine.
    scope.launch { settleSheetSend(api, amount, phone, state, msg)() }
}

/**
 * The send step of the settle sheet: starts the prompt with `settleStart` (a blank phone means the
 * agent's own), then polls `settleStatus` every 3 s until it is confirmed ("done"). A failure, or no
 * approval within two minutes, ends in "error" with a message, so the prompt can be sent again.
 */
private fun settleSheetSend(
    api: AppApi,
    amount: MutableState<String>,
    phone: MutableState<String>,
    state: MutableState<String>,
    msg: MutableState<String?>,
): suspend () -> Unit = send@{
    // An unparsable amount is sent as 0, and a trimmed blank phone as null. Ok carries the id used
    // for polling, while Err sets the error state and ends the send without polling.
    val id = when (val r = api.settleStart(amount.value.toIntOrNull() ?: 0, phone.value.trim().ifBlank { null })) {
        is ApiResult.Ok -> r.data
        is ApiResult.Err -> { state.value = "error"; msg.value = r.message; return@send }
    }
    // From here the button reads "waiting for approval…" until a result arrives.
    state.value = "polling"
    // 40 rounds of 3,000 ms make 120,000 ms, the two-minute window. The delay comes first, so the
    // first status check happens about 3 s after the prompt.
    repeat(40) {
        delay(3_000)
        // Ok(false) means not confirmed yet and the loop goes on; Ok(true) finishes as done; an
        // Err stops polling at once with its message.
        when (val r = api.settleStatus(id)) {
            is ApiResult.Ok -> if (r.data) { state.value = "done"; msg.value = "✓ Payment confirmed. Your float is settled."; return@send }
            is ApiResult.Err -> { state.value = "error"; msg.value = r.message; return@send }
        }
    }
    // Reached only after all 40 checks returned Ok(false).
    state.value = "error"; msg.value = "No approval yet. Send the prompt again to retry."
}

/**
 * FLOAT — cash your agents hold. The seller's team float: cash given to agents, a
 * landlord + a shopkeeper (a cash-paying shop) taking theirs, and room left
 * under the team limit. "Team limit" edits the total they may hold at once;
 * tapping a person edits what they hold.
 */

@Composable
fun FloatScreen(api: AppApi, onBack: () -> Unit, modifier: Modifier = Modifier) {
    // Incrementing reloadKey makes ResourcePane reload the team view after a sheet reports a
    // change.
    var reloadKey by remember { mutableIntStateOf(0) }
    var editingLimit by remember { mutableStateOf(false) }
    // The seller being acted on is kept as a MutableState object so TeamSellers can write it,
    // while `acting` below reads and writes the same holder.
    val actingState = remember { mutableStateOf<SellerFloat?>(null) }
    var acting by actingState

    Column(modifier = modifier) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 12.dp, end = 16.dp, top = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The back arrow's tap area includes the 8 dp padding, because clickable is applied
            // before the padding.
            Icon(
                Icons.AutoMirrored.Filled.KeyboardArrowLeft,
                contentDescription = "Back",
                tint = T.textDim,
                modifier = Modifier
                    .clickable(onClick = onBack)
                    .padding(8.dp),
            )
            Column(modifier = Modifier.weight(1f)) {
                MicroLabel("CASH YOUR AGENTS HOLD")
                Text("Float", style = MaterialTheme.typography.titleLarge, color = T.text)
            }
            // Opens TeamLimitSheet, which is composed below the column while editingLimit is true.
            GhostButton("Team limit", onClick = { editingLimit = true })
        }

        // The team view (total owed, team limit, one row per agent) comes from one load.
        ResourcePane({ api.float() }, reloadKey = reloadKey) { view ->
            TeamSellers(actingState, view)
        }
    }

    // The limit sheet closes on any result, and only a reported change reloads the team view.
    if (editingLimit) {
        TeamLimitSheet(
            api = api,
            onDone = { changed ->
                editingLimit = false
                if (changed) reloadKey++
            },
        )
    }
    // A non-null seller opens SellerFloatSheet for that seller; its onDone clears the holder,
    // closing the sheet, and reloads only on change.
    acting?.let { sf ->
        SellerFloatSheet(
            api = api,
            s = sf,
            onDone = { changed ->
                acting = null
                if (changed) reloadKey++
            },
        )
    }
}

/**
 * Alternate team-float body: an "in the field" card (cash held, team limit, room left) over
 * grouped rows and a footer. [FloatScreen] shows [TeamSellers] instead.
 */
@Composable
private fun FloatFieldBodyAlt(res: TeamFloat, onPick: (SellerFloat) -> Unit) {
    // Fills the screen so the weighted list can push the footer to the bottom.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp),
    ) {
        // weight(1f) gives the list the space left over, keeping the footer text visible below it.
        LazyColumn(
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item {
                Surface(
                    shape = RoundedCornerShape(14.dp),
                    color = T.surface,
                    border = BorderStroke(1.dp, T.rule),
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Row(
                        modifier = Modifier.padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                "In the field",
                                style = MaterialTheme.typography.labelSmall,
                                fontWeight = FontWeight.SemiBold,
                                color = T.textDim,
                            )
                            // Cash in the field is the sum of every seller's balance; balances of
                            // 50,000 and 30,000 show 80,000.
                            Text(
                                tzs(res.sellers.sumOf { it.position.balanceTzs }),
                                style = MaterialTheme.typography.titleLarge,
                                fontWeight = FontWeight.Bold,
                                color = T.accent,
                            )
                        }
                        Column(
                            modifier = Modifier.weight(1f),
                            horizontalAlignment = Alignment.End,
                        ) {
                            Text(
                                "Team limit",
                                style = MaterialTheme.typography.labelSmall,
                                fontWeight = FontWeight.SemiBold,
                                color = T.textDim,
                            )
                            Text(
                                tzs(res.teamLimitTzs),
                                style = MaterialTheme.typography.titleLarge,
                                fontWeight = FontWeight.Bold,
                                color = T.text,
                            )
                            // room is the team limit minus the cash in the field.
                            Text(
                                "${tzs(res.teamLimitTzs - res.sellers.sumOf { it.position.balanceTzs })} free",
                                style = MaterialTheme.typography.labelSmall,
                                color = T.textDim,
                            )
                        }
                    }
                }
            }
            // All three groups report the same pick, so a tap on an agent, landlord or
            // shopkeeper opens the same SellerFloatSheet. The float view has no landlord or
            // shopkeeper lists, so those groups stay empty.
            sellerFloatGroup("Agents", T.textDim, res.sellers, "None out yet.") {
                onPick(it)
            }
            sellerFloatGroup("Landlords", T.textDim, emptyList(), "None.") {
                onPick(it)
            }
            sellerFloatGroup("Shopkeepers", T.textDim, emptyList(), "None.") {
                onPick(it)
            }
        }
        // The footer sits outside the LazyColumn, so it stays in place while the list scrolls.
        Text(
            text = "Agents return their float when they settle — get a part back by " +
                    "selling a surplus, then hand that out.",
            style = MaterialTheme.typography.labelSmall,
            color = T.textDim,
            modifier = Modifier.padding(bottom = 12.dp),
        )
    }
}

/**
 * Reads the reload key; the dismiss handlers below pair it with writeReloadKey to add one.
 */
private fun readReloadKey(reloadKey: MutableIntState): Int = reloadKey.intValue

/**
 * Writing a new value to the key triggers a reload wherever it is used as a load key.
 */
private fun writeReloadKey(reloadKey: MutableIntState, value: Int) {
    reloadKey.intValue = value
}

/**
 * Reads whether the team-limit editor is open.
 */
private fun readEditingLimit(editingLimit: MutableState<Boolean>): Boolean = editingLimit.value

/**
 * Setting true opens the team-limit editor and false closes it, through whatever composable
 * observes this holder.
 */
private fun writeEditingLimit(editingLimit: MutableState<Boolean>, value: Boolean) {
    editingLimit.value = value
}

/**
 * Reads the seller whose sheet is open, or null when none is.
 */
private fun readActing(acting: MutableState<SellerFloat?>): SellerFloat? = acting.value

/**
 * Setting a seller opens that seller's sheet, and null closes it; TeamSellers calls this on each
 * row tap.
 */
internal fun writeActing(acting: MutableState<SellerFloat?>, sf: SellerFloat?) {
    acting.value = sf
}

/**
 * Marks the team-limit editor as open in the given holder.
 */
internal fun openEditingLimit(editingLimit: MutableState<Boolean>) {
    writeEditingLimit(editingLimit, true)
}

// Lists the team's agents under a header with the total owed and the team limit;
// tapping an agent marks it as the one being settled.
@Composable
internal fun TeamSellers(acting: MutableState<SellerFloat?>, view: FloatView) {
    // Only a Team view carries the team float. Any other view, or a team with no sellers, shows
    // the empty state and returns before the list.
    val f = (view as? FloatView.Team)?.f
    if (f == null || f.sellers.isEmpty()) {
        EmptyState("No agents holding cash."); return
    }
    // The summary and header are the first lazy item, so they scroll away with the rows.
    LazyColumn(contentPadding = PaddingValues(horizontal = 20.dp, vertical = 8.dp)) {
        item {
            // The team total is the sum of each seller's owed amount; 20,000 and 5,000 owed show
            // 25,000.
            val owed = f.sellers.sumOf { it.position.owedTzs }
            BigStat(money(owed), label = "TZS OWED BY TEAM")
            Spacer(Modifier.height(4.dp))
            // A team limit of 0 or less is shown as "none".
            Text("team limit ${if (f.teamLimitTzs > 0) money(f.teamLimitTzs) else "none"} · tap an agent to settle",
                color = T.textGhost, fontSize = 10.sp, fontFamily = mono)
            Spacer(Modifier.height(12.dp))
            Hairline()
        }
        // The fuller row: name, BLOCKED, balance, then "owed X · limit Y|team".
        items(f.sellers) { s -> TeamFloatRow(s) { writeActing(acting, s) } }
    }
}

// True (dot on) while the agent owes no more than their own limit, or has no limit of their own.
private fun statusFor(owedTzs: Double, limitTzs: Double?): Boolean = limitTzs == null || owedTzs <= limitTzs

/**
 * Closes the editor first, then adds one to the reload key only when something changed, so an
 * unchanged dismissal does not reload.
 */
internal fun onEditingLimitDismissed(editingLimit: MutableState<Boolean>, reloadKey: MutableIntState, changed: Boolean) {
    writeEditingLimit(editingLimit, false)
    if (changed) writeReloadKey(reloadKey, readReloadKey(reloadKey) + 1)
}

/**
 * Clears the selected seller, which closes the sheet, and reloads only when the sheet reported a
 * change.
 */
internal fun onActingDismissed(acting: MutableState<SellerFloat?>, reloadKey: MutableIntState, changed: Boolean) {
    writeActing(acting, null)
    if (changed) writeReloadKey(reloadKey, readReloadKey(reloadKey) + 1)
}

// One titled group of float rows in a lazy list; [empty] shows when the group has no one in it.
private fun LazyListScope.sellerFloatGroup(
    title: String,
    color: Color,
    sellers: List<SellerFloat>,
    empty: String,
    onClick: (SellerFloat) -> Unit,
) {
    // The title is always shown; the empty text is added only for an empty list, in which case the
    // items call below adds nothing.
    item { MicroLabel(title, color) }
    if (sellers.isEmpty()) item { Text(empty, color = T.textGhost, fontSize = 10.sp, fontFamily = mono) }
    // Each row passes its own seller to the click callback.
    items(sellers) { s -> TeamFloatRow(s) { onClick(s) } }
}

// Draws a seller's float row: the name, the blocked badge and the balance, then the owed and limit line.
@Composable
private fun TeamFloatRow(s: SellerFloat, onClick: () -> Unit) {
    // clickable comes before the padding, so the whole padded row, not just the text, takes the
    // tap.
    Column(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(s.name, modifier = Modifier.weight(1f), color = T.text, fontSize = 17.sp, fontFamily = grotesk)
            // The trailing spaces keep the badge apart from the balance that follows.
            if (s.position.blocked) Text("BLOCKED  ", color = T.fault, fontSize = 10.sp, fontFamily = mono)
            Text(
                money(s.position.balanceTzs),
                color = if (s.position.blocked) T.fault else T.text,
                fontSize = 18.sp,
                fontWeight = FontWeight.Light,
                fontFamily = grotesk,
            )
        }
        // A positive own limit is shown as money; 0 or less reads "team", matching the "0 = follow
        // team" rule used when editing the limit.
        Text(
            "owed ${money(s.position.owedTzs)} · limit " + if (s.position.limitTzs > 0) money(s.position.limitTzs) else "team",
            color = T.textFaint, fontSize = 10.sp, fontFamily = mono,
        )
    }
    // The divider is drawn after the clickable column, so it is outside the tap area.
    Hairline()
}

/**
 * Bottom sheet for one seller: record cash, write off, or set this agent's limit.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SellerFloatSheet(api: AppApi, s: SellerFloat, onDone: (Boolean) -> Unit) {
    val scope = rememberCoroutineScope()
    val amount = remember { mutableStateOf("") }
    val note = remember { mutableStateOf("") }
    // The limit is prefilled with the seller's own limit as a whole number, so 150000.0 shows
    // "150000"; 0 or less starts empty.
    val limit = remember { mutableStateOf(if (s.position.limitTzs > 0) s.position.limitTzs.toInt().toString() else "") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val sheet = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // A swipe or outside tap reports false. The content gets a lambda reporting true, which runs
    // after a successful request.
    ModalBottomSheet(onDismissRequest = { onDone(false) }, sheetState = sheet, containerColor = T.surface) {
        SellerFloatSheetContent(s, scope, { onDone(true) }, api, error, amount, note, busy, limit)
    }
}

// Marks the sheet busy and runs the request; closes the sheet on success,
// otherwise clears the busy flag and shows the error message.
private fun sellerFloatSheetRun(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    onDone: (Boolean) -> Unit,
    block: suspend () -> ApiResult<Boolean>,
) {
    // Busy and error are set before the launch. On Ok, busy is left true because onDone closes the
    // sheet; on Err, the flag is reset so the user can retry.
    busy.value = true; error.value = null
    scope.launch {
        when (val r = block()) {
            is ApiResult.Ok -> onDone(true)
            is ApiResult.Err -> { busy.value = false; error.value = r.message }
        }
    }
}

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
    // The height cap plus vertical scroll keeps the fields and buttons reachable when the sheet
    // content is taller than 620 dp.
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
        // The error is read once into a local so the null check and the text use the same value.
        val err = error.value
        if (err != null) {
            Spacer(Modifier.height(10.dp))
            Text("\u2022 " + err, color = T.fault, fontSize = 12.sp, fontFamily = mono)
        }
        Spacer(Modifier.height(16.dp))
        MicroLabel("AMOUNT TZS")
        // The amount is stored as typed with no digit filter; any edit clears the error.
        // Validation happens in the buttons.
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
                // toIntOrNull gives null for blank, non-digit or out-of-range text, so "",
                // "1,000" and a 20-digit entry all become 0 and fall into the positive-amount
                // error.
                val amt = amount.value.toIntOrNull() ?: 0
                // A row without a real seller id (0 or below) is rejected here before any request
                // is sent.
                if (amt <= 0) error.value = "Enter a positive TZS amount."
                else if (s.sellerId <= 0L) error.value = "Demo row — open a real seller's Float to record a collection."
                else {
                    // The Record cash request starts only after both checks pass.
                    busy.value = true
                    error.value = null
                    scope.launch {
                        val r = api.sellerSettleCash(s.sellerId, amt, note.value.ifBlank { null })
                        // An Err shows its message; onDone runs only on Ok, so the sheet stays open
                        // after a failure.
                        if (r is ApiResult.Err) error.value = r.message
                        else onDone()
                        // Busy is cleared after either outcome, including after onDone on success.
                        busy.value = false
                    }
                }
            }, Modifier.weight(1f))
            // Write off checks only for a positive amount, with no seller-id check, and sends it
            // to `sellerWriteoff`. It gets a warning colour as its third argument.
            GhostButton("Write off", {
                val amt = amount.value.toIntOrNull() ?: 0
                if (amt <= 0) error.value = "Enter a positive TZS amount."
                else {
                    busy.value = true
                    error.value = null
                    scope.launch {
                        // A blank note is sent as null, the same as for a cash record.
                        val r = api.sellerWriteoff(s.sellerId, amt, note.value.ifBlank { null })
                        if (r is ApiResult.Err) error.value = r.message
                        else onDone()
                        busy.value = false
                    }
                }
            }, Modifier.weight(1f), T.warn)
        }
        Spacer(Modifier.height(18.dp))
        Hairline()
        Spacer(Modifier.height(14.dp))
        MicroLabel("THIS AGENT'S LIMIT \u00b7 0 = follow team")
        // The limit field stores raw text; Save does the parsing and range check.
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
        // Only this button gets the busy flag, while Record cash and Write off do not. "-5", ""
        // and non-numeric text are rejected, and 0 is accepted and sent as "follow team".
        PrimaryButton("Save limit", {
            val lim = limit.value.toIntOrNull()
            if (lim == null || lim < 0) error.value = "Enter a limit in TZS, or 0 to follow the team."
            else {
                busy.value = true
                error.value = null
                scope.launch {
                    // The request is made with the seller's id; an Err keeps the sheet open with
                    // its message, and Ok closes it.
                    val r = api.setSellerLimit(s.sellerId, lim)
                    if (r is ApiResult.Err) error.value = r.message
                    else onDone()
                    busy.value = false
                }
            }
        }, busy = busy.value)
    }
}

/**
 * Reads the amount text held in state.
 */
private fun sellerAmount(amount: MutableState<String>): String = amount.value

private fun setSellerAmount(amount: MutableState<String>, s: String) {
  amount.value = s
}

private fun setSellerNote(note: MutableState<String>, s: String) {
  note.value = s
}

private fun setSellerLimit(limit: MutableState<String>, s: String) {
  limit.value = s
}

private fun setSellerError(error: MutableState<String?>, s: String?) {
  error.value = s
}

/**
 * Reports false, meaning nothing changed.
 */
private fun dismissSellerFloat(onDone: (Boolean) -> Unit) {
  onDone(false)
}

// Keeps at most 7 digits of the typed amount and clears any shown error.
private fun onSellerAmountChange(amount: MutableState<String>, error: MutableState<String?>, text: String) {
  // Keeps digits only, then the first 7; "12,500" becomes "12500" and an 8-digit entry keeps its
  // first 7 digits.
  setSellerAmount(amount, text.filter { c -> c.isDigit() }.take(7))
  setSellerError(error, null)
}

/**
 * The note is stored as typed.
 */
private fun onSellerNoteChange(note: MutableState<String>, text: String) {
  setSellerNote(note, text)
}

/**
 * An amount of 0 or one that does not parse does nothing and sets no error. The whole seller and
 * the raw note, blank included, go to `addSellerFloat`.
 */
private fun addSellerFloat(
  amount: MutableState<String>, api: AppApi, s: SellerFloat, note: MutableState<String>,
  scope: CoroutineScope, busy: MutableState<Boolean>, error: MutableState<String?>,
  onDone: (Boolean) -> Unit
) {
  val amt = sellerAmount(amount).toIntOrNull() ?: 0
  if (amt > 0) {
    sellerFloatSheetRun(scope, busy, error, onDone) { api.addSellerFloat(s, amt, note.value) }
  }
}

/**
 * The same silent guard as addSellerFloat, but it records cash with `sellerSettleCash` and sends a
 * blank note as null.
 */
private fun deductSellerFloat(
  amount: MutableState<String>, api: AppApi, s: SellerFloat, note: MutableState<String>,
  scope: CoroutineScope, busy: MutableState<Boolean>, error: MutableState<String?>,
  onDone: (Boolean) -> Unit
) {
  val amt = sellerAmount(amount).toIntOrNull() ?: 0
  if (amt > 0) {
    sellerFloatSheetRun(scope, busy, error, onDone) { api.sellerSettleCash(s.sellerId, amt, note.value.ifBlank { null }) }
  }
}

// Keeps at most 7 digits of the typed limit and clears any shown error.
private fun onSellerLimitChange(limit: MutableState<String>, error: MutableState<String?>, text: String) {
  // The limit text gets the same digits-only, 7-digit cap as the amount.
  setSellerLimit(limit, text.filter { c -> c.isDigit() }.take(7))
  setSellerError(error, null)
}

/**
 * Failure handling comes from sellerFloatSheetRun: busy is reset and the message shown, with the
 * sheet left open.
 */
private fun saveSellerLimit(
  api: AppApi, s: SellerFloat, limit: MutableState<String>, scope: CoroutineScope,
  busy: MutableState<Boolean>, error: MutableState<String?>, onDone: (Boolean) -> Unit
) {
  // The limit goes to the api as the digits held in state; an empty field is sent as 0, which
  // means follow the team.
  sellerFloatSheetRun(scope, busy, error, onDone) { api.setSellerLimit(s.sellerId, limit.value.toIntOrNull() ?: 0) }
}

/** Alternate team-limit sheet wrapper (no busy guard on dismiss); [FloatScreen] uses [TeamLimitSheet]. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TeamLimitSheetAlt(api: AppApi, onDone: (Boolean) -> Unit) {
  // The limit starts empty instead of showing the current team limit.
  val scope = rememberCoroutineScope(); val limit = remember { mutableStateOf("") }
  val busy = remember { mutableStateOf(false) }; val error = remember { mutableStateOf<String?>(null) }
  val sheet = rememberModalBottomSheetState(skipPartiallyExpanded = true)
  // remember(onDone) keeps the same dismiss lambda until a different onDone is passed.
  val onDismiss = remember(onDone) { { dismissTeamLimit(onDone) } }
  ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheet, containerColor = T.surface) {
    // Shares TeamLimitSheetContent, and so the same Save flow, with TeamLimitSheet.
    TeamLimitSheetContent(scope, api, onDone, limit, error, busy)
  }
}

/**
 * Reads the limit text for the field.
 */
private fun teamLimit(limit: MutableState<String>): String {
  return limit.value
}

private fun setTeamLimit(limit: MutableState<String>, s: String) {
  limit.value = s
}

/**
 * Read into the Save button's busy flag.
 */
private fun teamLimitBusy(busy: MutableState<Boolean>): Boolean {
  return busy.value
}

private fun setTeamLimitBusy(busy: MutableState<Boolean>, value: Boolean) {
  busy.value = value
}

private fun teamLimitError(error: MutableState<String?>): String? {
  return error.value
}

private fun setTeamLimitError(error: MutableState<String?>, s: String?) {
  error.value = s
}

/**
 * Reports false, meaning the limit was not changed.
 */
private fun dismissTeamLimit(onDone: (Boolean) -> Unit) {
  onDone(false)
}

// ── Team float limit sheet ─────────────────────────────────────────
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TeamLimitSheet(api: AppApi, onDone: (Boolean) -> Unit) {
    // The limit starts empty instead of showing the current team limit.
    val scope = rememberCoroutineScope()
    val limit = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    // Set by Save. saveTeamLimit resets it on failure, so the user can correct the value and retry.
    val busy = remember { mutableStateOf(false) }

    // A dismissal while a save is in flight is ignored, so the request is not abandoned halfway.
    // No sheetState is passed, so the default sheet state applies.
    ModalBottomSheet(
        onDismissRequest = { if (!busy.value) onDone(false) },
        containerColor = T.surface,
        contentColor = T.text,
    ) {
        // Receives the shared holders, so the Save step and the dismiss guard above see the same
        // busy flag.
        TeamLimitSheetContent(scope, api, onDone, limit, error, busy)
    }
}

/** Body of the team float limit sheet: the hint, the LIMIT TZS field, the error line and Save. */
@Composable
private fun TeamLimitSheetContent(
    scope: CoroutineScope,
    api: AppApi,
    onDone: (Boolean) -> Unit,
    limit: MutableState<String>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    // The padding matches the other sheets in this screen.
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
        // Keeps digits only, up to 7, and clears any error on each edit.
        OutlinedTextField(
            value = teamLimit(limit),
            onValueChange = { v -> setTeamLimit(limit, v.filter { it.isDigit() }.take(7)); setTeamLimitError(error, null) },
            modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
            colors = fieldColors(),
        )

        // The error line appears only while an error is set.
        teamLimitError(error)?.let {
            Spacer(Modifier.height(8.dp))
            Text("• $it", color = T.fault, fontSize = 12.sp, fontFamily = mono)
        }

        Spacer(Modifier.height(16.dp))
        // Save does no validation of its own. It sets busy and clears the error before launching,
        // so the dismiss guard is active from the tap onward.
        PrimaryButton(
            text = "Save",
            onClick = {
                setTeamLimitBusy(busy, true); setTeamLimitError(error, null)
                scope.launch {
                    // The save step receives onDone along with the limit, busy and error holders,
                    // so closing the sheet and reporting a change are left to it.
                    saveTeamLimit(api, onDone, limit, busy, error)
                }
            },
            busy = teamLimitBusy(busy),
        )
    }
}
