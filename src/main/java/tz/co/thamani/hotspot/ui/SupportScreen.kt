/*
 * Builds a support screen with a back arrow and a body that switches between customer lookup,
 * pending-payment checks and an SMS balance view, chosen by a string tab kept in remembered state.
 * Each body talks to AppApi on its own. Lookup launches its own search coroutine, and each
 * purchase or pending row keeps its own request state and coroutine scope. The pending and balance
 * views hand their load call to ResourcePane. Every direct AppApi call here branches on ApiResult
 * Ok or Err to set Compose state, which recomposes only that row or pane. The tabs share nothing
 * but the api passed down.
 */
package tz.co.thamani.hotspot.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import tz.co.thamani.hotspot.data.Account
import tz.co.thamani.hotspot.data.ApiResult
import tz.co.thamani.hotspot.data.AppApi
import tz.co.thamani.hotspot.data.CustomerHistory
import tz.co.thamani.hotspot.data.CustomerPurchase
import tz.co.thamani.hotspot.data.PendingPayment
import tz.co.thamani.hotspot.data.SmsBalance
import tz.co.thamani.hotspot.ui.theme.T
import tz.co.thamani.hotspot.ui.theme.grotesk
import tz.co.thamani.hotspot.ui.theme.mono

/**
 * SupportScreen — single surface with sub-tabs for customer lookup,
 * pending payments rescue and SMS balance.
 */
@Composable
fun SupportScreen(
    api: AppApi,
    account: Account,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Starts on "LOOKUP", which buildList always adds, so the first view exists for every account.
    val tab = remember { mutableStateOf("LOOKUP") }
    // Rebuilt on each recomposition from the account flags. A non-sales admin gets LOOKUP, PENDING
    // and SMS. A sales account that is not admin gets only LOOKUP. These strings must match the
    // branches of the when below.
    val tabs = buildList {
        add("LOOKUP")
        if (!account.isSales) add("PENDING")
        if (account.isAdmin) add("SMS")
    }

    Column(modifier = modifier, horizontalAlignment = Alignment.Start) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 12.dp, end = 20.dp, top = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Icons.AutoMirrored.Filled.KeyboardArrowLeft,
                contentDescription = "Back",
                tint = T.textDim,
                modifier = Modifier
                    .clickable { onBack() }
                    .padding(8.dp),
            )
            Column {
                MicroLabel("SUPPORT")
                Text("Support", color = T.text, style = MaterialTheme.typography.titleLarge)
            }
        }

        // Chips appear only when there is a choice. With LOOKUP alone, an 8dp spacer keeps the gap
        // below the header.
        if (tabs.size > 1) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                tabs.forEach { t ->
                    FilterChipV4(
                        label = t,
                        selected = tab.value == t,
                        onClick = { tab.value = t },
                    )
                }
            }
        } else {
            Spacer(Modifier.height(8.dp))
        }

        // Only the chosen body is composed. Leaving a tab drops that body's remembered state and
        // cancels its rememberCoroutineScope jobs, so returning to lookup starts with an empty
        // field. A tab value outside these three strings draws nothing below the header.
        when (tab.value) {
            "LOOKUP" -> CustomerLookup(api)
            "PENDING" -> PendingRescue(api)
            "SMS" -> SmsBalanceBody(api)
        }
    }
}

@Composable
private fun CustomerLookup(api: AppApi) {
    // Text of the field, read again when a search runs.
    val phone = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Null until a search succeeds. It stays null after an error, which hides the whole results
    // section.
    val result = remember { mutableStateOf<CustomerHistory?>(null) }
    // Holds the running search so the next search() can cancel it before launching.
    val searching = remember { mutableStateOf<Job?>(null) }
    val scope = rememberCoroutineScope()

    // A blank number is ignored, and the number is trimmed before the call. busy only drives the
    // loading label. The previous result stays on screen until the new call returns, and an error
    // clears it. A new search cancels the one still running, so an older reply never lands.
    fun search() {
        if (phone.value.isBlank()) return
        busy.value = true
        error.value = null
        searching.value?.cancel()
        searching.value = scope.launch {
            when (val r = api.customer(phone.value.trim())) {
                is ApiResult.Ok -> {
                    busy.value = false
                    result.value = r.data
                }
                is ApiResult.Err -> {
                    busy.value = false
                    error.value = r.message
                    result.value = null
                }
            }
        }
    }

    LazyColumn(
        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 4.dp),
    ) {
        item {
            OutlinedTextField(
                value = phone.value,
                onValueChange = { phone.value = it; error.value = null },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("Phone number", color = T.textGhost) },
                singleLine = true,
                trailingIcon = {
                    Icon(
                        Icons.Filled.Search,
                        contentDescription = "Search",
                        modifier = Modifier
                            .clickable { search() }
                            .padding(8.dp),
                        tint = T.accent,
                    )
                },
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = T.text,
                    unfocusedTextColor = T.text,
                    cursorColor = T.accent,
                    focusedBorderColor = T.accent,
                    unfocusedBorderColor = T.rule,
                ),
            )
            // The error line and the loading label sit in the same first item as the field, so
            // they appear right under it.
            error.value?.let {
                Spacer(Modifier.height(10.dp))
                Text("• $it", color = T.fault, fontSize = 12.sp, fontFamily = mono)
            }
            if (busy.value) {
                Spacer(Modifier.height(16.dp))
                Text("LOADING…", color = T.textGhost, fontSize = 10.sp, fontFamily = mono)
            }
            Spacer(Modifier.height(16.dp))
        }
        // Statistics and history rows exist only while a CustomerHistory is held. The header item
        // comes first, then one item per purchase.
        result.value?.let { h ->
            item {
                Row(modifier = Modifier.fillMaxWidth()) {
                    // Equal weights split the row in half between count and total.
                    StatColumn("PURCHASES", h.purchases.toString(), modifier = Modifier.weight(1f))
                    StatColumn("TOTAL SPENT", money(h.totalSpentTzs), modifier = Modifier.weight(1f))
                }
                Spacer(Modifier.height(16.dp))
                Hairline()
            }
            // Keyed by customer and purchase, so a row's resend status stays with its purchase.
            items(h.history, key = { "${h.msisdn}/${it.type}/${it.orderId}/${it.id}" }) { row ->
                PurchaseRow(api, h.msisdn, row)
            }
        }
    }
}

@Composable
private fun PurchaseRow(api: AppApi, msisdn: String, h: CustomerPurchase) {
    // Guards against a second tap while a resend is in flight. The button shows "…" meanwhile.
    val sending = remember { mutableStateOf(false) }
    // null means not yet tried. true or false records the outcome and replaces the button, so this
    // row offers no second resend while it stays composed.
    val sent = remember { mutableStateOf<Boolean?>(null) }
    val scope = rememberCoroutineScope()
    Column(modifier = Modifier.padding(vertical = 12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A blank package name falls back to the order id as the row title.
            Text(
                h.pkg.ifBlank { h.orderId },
                color = T.text,
                fontFamily = grotesk,
                fontSize = 15.sp,
                modifier = Modifier.weight(1f),
            )
            Text(
                money(h.amountTzs),
                color = T.text,
                fontFamily = grotesk,
                fontSize = 17.sp,
                fontWeight = FontWeight.Light,
            )
        }
        // Joins the non-null parts with " · ". A purchase with status "SUCCESS", code "X1" and no
        // voucherStatus yields "stamp · gateway · SUCCESS · code X1".
        val line = listOf(
            prettyStamp(h.createdAt),
            h.gateway,
            h.status,
            h.code?.let { "code $it" },
            h.voucherStatus,
        ).filterNotNull().joinToString(" · ")
        Spacer(Modifier.height(3.dp))
        // The line takes its colour from the status, at 90% alpha.
        Text(line, color = statusColor(h.status).copy(alpha = 0.9f), fontSize = 10.sp, fontFamily = mono)

        // Case-insensitive, so "success" and "Success" also count.
        val isSuccess = h.status.equals("SUCCESS", ignoreCase = true)
        // Resend is offered only for successful purchases that carry a code. Any other row shows
        // just its detail line.
        if (h.code != null && isSuccess) {
            Spacer(Modifier.height(8.dp))
            // The outcome takes priority over the button. Once sent is set, the button is gone for
            // good in this composition.
            when (sent.value) {
                true -> Text("✓ SMS resent", color = T.accent, fontSize = 11.sp, fontFamily = mono)
                false -> Text("✗ resend failed", color = T.warn, fontSize = 11.sp, fontFamily = mono)
                else -> GhostButton(
                    text = if (sending.value) "…" else "Resend SMS",
                    onClick = {
                        if (sending.value) return@GhostButton
                        sending.value = true
                        scope.launch {
                            // Agent rows are resent by their id. All other rows go by orderId plus
                            // the searched msisdn.
                            when (val r = if (h.type == "agent") api.resendAgentSms(h.id)
                                else api.resendSms(h.orderId, msisdn)) {
                                is ApiResult.Ok -> { sending.value = false; sent.value = true }
                                is ApiResult.Err -> { sending.value = false; sent.value = false }
                            }
                        }
                    },
                )
            }
        }
    }
    // Drawn after the column, so every purchase row ends with a divider.
    Hairline()
}

@Composable
private fun PendingRescue(api: AppApi) {
    // ResourcePane runs api.pending() and passes the loaded list to the content lambda.
    ResourcePane(
        load = { api.pending() },
    ) { pending ->
        if (pending.isEmpty()) {
            // An empty list shows a message instead of a list with a zero count.
            EmptyState("No stuck payments.")
        } else {
            LazyColumn(
                contentPadding = PaddingValues(horizontal = 20.dp, vertical = 4.dp),
            ) {
                item {
                    // The count comes from the list size. The 48-hour window is only label text,
                    // and no filtering by time happens here.
                    Text(
                        "${pending.size} PENDING · last 48h",
                        color = T.textGhost,
                        fontSize = 10.sp,
                        fontFamily = mono,
                        modifier = Modifier.padding(bottom = 8.dp),
                    )
                }
                // One row per pending payment. Each row keeps its own check state.
                items(pending) { p ->
                    PendingRow(api, p)
                }
            }
        }
    }
}

@Composable
private fun PendingRow(api: AppApi, p: PendingPayment) {
    val state = remember { mutableStateOf("") } // "", "checking", "paid", "still"
    val scope = rememberCoroutineScope()
    Column(modifier = Modifier.padding(vertical = 14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                // Same fallback as purchase rows: order id when the package name is blank.
                Text(p.pkg.ifBlank { p.orderId }, color = T.text, fontFamily = grotesk, fontSize = 15.sp)
                // The phone number goes through maskPhone before display, then the gateway and
                // time.
                Text(
                    "${maskPhone(p.msisdn)} · ${p.gateway} · ${prettyStamp(p.createdAt)}",
                    color = T.textFaint,
                    fontSize = 10.sp,
                    fontFamily = mono,
                )
            }
            Text(
                money(p.amountTzs),
                color = T.text,
                fontFamily = grotesk,
                fontSize = 18.sp,
                fontWeight = FontWeight.Light,
            )
        }
        Spacer(Modifier.height(10.dp))
        // "paid" and "still" both replace the button. Only "" and "checking" keep it, and
        // "checking" shows "…".
        when (state.value) {
            "paid" -> Text(
                "✓ IMELIPWA — voucher granted",
                color = T.accent,
                fontSize = 11.sp,
                fontFamily = mono,
            )
            "still" -> Text(
                "bado — no payment yet",
                color = T.warn,
                fontSize = 11.sp,
                fontFamily = mono,
            )
            else -> GhostButton(
                text = if (state.value == "checking") "…" else "Check now",
                modifier = Modifier.fillMaxWidth(),
                onClick = {
                    if (state.value == "checking") return@GhostButton
                    state.value = "checking"
                    scope.launch {
                        // Ok(true) means the payment was found. Ok(false) and any Err both end in
                        // "still", so a failed request reads the same as no payment and leaves no
                        // button to retry in this row.
                        when (val r = api.checkPayment(p.orderId)) {
                            is ApiResult.Ok -> state.value = if (r.data) "paid" else "still"
                            is ApiResult.Err -> state.value = "still"
                        }
                    }
                },
            )
        }
    }
    Hairline()
}

@Composable
private fun SmsBalanceBody(api: AppApi) {
    // Loads the balance through ResourcePane, the same way the pending list is loaded.
    ResourcePane(load = { api.smsBalance() }, content = ComposableSingletonsSupportScreen.smsBalanceBody)
}

/** The bonus-credit view of the SMS balance; SmsBalanceBody shows the SMS credit view instead. */
@Composable
private fun SmsBalanceBodyAlt(balance: SmsBalance) {
        // Bonus figures come from the SmsBalance passed in. This function makes no call of its
        // own.
        Column(modifier = Modifier.padding(horizontal = 20.dp, vertical = 24.dp)) {
            MicroLabel("BONUS SMS CREDITS")
            Spacer(Modifier.height(12.dp))
            BigStat(balance.bonusBalance.toString(), "")
            // Converted with toInt before the check. The used and entitled line appears only when
            // the result is above zero, so an entitlement of 0 shows just the big number.
            val bonusEntitled = balance.bonusEntitled.toInt()
            if (bonusEntitled > 0) {
                Spacer(Modifier.height(12.dp))
                Text(
                    "${balance.bonusUsed} USED · ${bonusEntitled} ENTITLED",
                    color = T.textGhost,
                    fontSize = 10.sp,
                    fontFamily = mono,
                )
            }
        }
}
