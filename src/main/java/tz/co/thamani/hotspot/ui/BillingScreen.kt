/*
 * Shows what the platform bills the hotspot: a header with a back arrow, then a list that
 * ResourcePane fills from api.billing(), holding a summary, the invoices and a note on the billing
 * mode. Each invoice row can start a mobile-money payment, which payInvoice runs in the row's own
 * coroutine scope and reports back through small state and message callbacks. When a payment is
 * confirmed, the row's onPaid callback bumps the screen's reload counter, which is handed to
 * ResourcePane as its reloadKey.
 */
package tz.co.thamani.hotspot.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.border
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import tz.co.thamani.hotspot.data.ApiResult
import tz.co.thamani.hotspot.data.AppApi
import tz.co.thamani.hotspot.data.Billing
import tz.co.thamani.hotspot.data.Invoice
import tz.co.thamani.hotspot.ui.theme.T
import tz.co.thamani.hotspot.ui.theme.grotesk
import tz.co.thamani.hotspot.ui.theme.mono

/**
 * What the hotspot is billed by the platform.
 */
@Composable
fun BillingScreen(api: AppApi, onBack: () -> Unit, modifier: Modifier = Modifier) {
    // Only onPaid changes this counter; its value means nothing beyond changing, so two confirmed
    // payments simply give 2.
    var reload by remember { mutableIntStateOf(0) }

    Column(modifier) {
        Row(
            Modifier.fillMaxWidth().padding(start = 12.dp, top = 8.dp, end = 20.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // clickable comes before padding, so the 8 dp padding around the arrow is part of the
            // tap target.
            Icon(
                Icons.AutoMirrored.Filled.KeyboardArrowLeft, "Back",
                Modifier.clickable { onBack() }.padding(8.dp), tint = T.textDim
            )
            Column {
                MicroLabel("WHAT YOU PAY THE PLATFORM")
                Text("Billing", color = T.text, style = MaterialTheme.typography.titleLarge)
            }
        }

        // The loader lambda and reloadKey go to ResourcePane, and the loaded Billing reaches the
        // list as b.
        ResourcePane({ api.billing() }, reloadKey = reload) { b ->
            LazyColumn(contentPadding = PaddingValues(horizontal = 20.dp, vertical = 8.dp)) {
                item { BillingSummary(b) }

                // With no invoices the INVOICES title is left out too, while the summary and the
                // mode note are always shown.
                if (b.invoices.isNotEmpty()) {
                    item { SectionTitle("INVOICES") }
                    // Every row gets the same onPaid, so a payment confirmed on any invoice
                    // changes the shared reload counter.
                    items(b.invoices) { inv ->
                        InvoiceRow(api, inv, onPaid = { reload++ })
                    }
                }

                item {
                    Spacer(Modifier.height(16.dp))
                    // For a billing mode that billingModeNote does not know, this Text is still
                    // laid out with empty text.
                    Text(
                        billingModeNote(b.billingMode),
                        color = T.textGhost, fontSize = 10.sp, fontFamily = mono
                    )
                }
            }
        }
    }
}

@Composable
private fun BillingSummary(b: Billing) {
    // Banner shown while the platform has suspended the hotspot's service.
    if (b.serviceBlocked) {
        // The banner appears only while serviceBlocked is true, and it uses a fixed prompt when
        // blockedMessage is null.
        Column(
            Modifier.fillMaxWidth()
                .border(1.dp, T.fault.copy(alpha = 0.6f), RoundedCornerShape(14.dp))
                .padding(16.dp)
        ) {
            Text(
                "⚠ SERVICE SUSPENDED", color = T.fault, fontSize = 12.sp,
                fontWeight = FontWeight.Bold, fontFamily = mono
            )
            Spacer(Modifier.height(6.dp))
            Text(
                b.blockedMessage ?: "Settle the invoice below to resume service.",
                color = T.text, fontSize = 14.sp, fontFamily = grotesk
            )
        }
        Spacer(Modifier.height(20.dp))
    }

    // Current month's running total, followed by the fee, commission and unpaid tiles.
    MicroLabel("THIS MONTH · ${b.billingMode}")
    Spacer(Modifier.height(6.dp))
    BigStat(money(b.thisMonthTotalTzs), label = "TZS")
    // The due line is drawn only when the month has a due date.
    b.thisMonthDueDate?.let {
        Spacer(Modifier.height(4.dp))
        Text(
            "due $it",
            color = T.textFaint,
            fontSize = 11.sp,
            fontFamily = mono
        )
    }

    Spacer(Modifier.height(14.dp)); Hairline(); Spacer(Modifier.height(14.dp))
    // Every tile has weight 1f, so two or three tiles share the width equally; the commission tile
    // appears only above 0, and toInt truncates, so 7.9 shows as "7%".
    Row(Modifier.fillMaxWidth()) {
        StatColumn("DEVICE FEE", money(b.deviceFeeTzs), modifier = Modifier.weight(1f))
        if (b.commissionPct > 0) {
            StatColumn("COMMISSION", "${b.commissionPct.toInt()}%", modifier = Modifier.weight(1f))
        }
        // Any unpaid amount above zero turns this figure to the warning colour.
        StatColumn(
            "UNPAID", money(b.unpaidTotalTzs),
            modifier = Modifier.weight(1f),
            color = if (b.unpaidTotalTzs > 0) T.warn else T.text
        )
    }
}

@Composable
private fun InvoiceRow(api: AppApi, inv: Invoice, onPaid: () -> Unit) {
    // This scope belongs to the row, so a running payInvoice is cancelled when the row leaves
    // composition.
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    var state by remember { mutableStateOf("") }   // "", pushing, polling, paid
    var msg by remember { mutableStateOf<String?>(null) }
    // Either a status of "PAID" in any letter case or a non-null paidAt is enough to count the
    // invoice as paid.
    val isPaid = inv.status.equals("PAID", true) || inv.paidAt != null

    Column(Modifier.fillMaxWidth().padding(vertical = 14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // A blank invoice number falls back to the period.
                Text(inv.invoiceNo.ifBlank { inv.period }, color = T.text,
                    fontSize = 16.sp, fontFamily = grotesk)
                // The null entry is filtered out, so an overdue unpaid invoice reads period · due
                // date · OVERDUE, and every other invoice shows only the first two parts.
                Text(
                    listOf(inv.period, "due ${inv.dueDate}",
                        if (inv.overdue && !isPaid) "OVERDUE" else null)
                        .filterNotNull().joinToString(" · "),
                    color = if (inv.overdue && !isPaid) T.fault else T.textFaint,
                    fontSize = 10.sp, fontFamily = mono
                )
            }
            Text(money(inv.totalTzs), color = T.text, fontSize = 20.sp,
                fontWeight = FontWeight.Light, fontFamily = grotesk)
        }
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // The PDF button is shown only when a URL exists, and it hands that URL to whatever
            // activity handles ACTION_VIEW.
            inv.pdfUrl?.let { url ->
                GhostButton("PDF", onClick = {
                    ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                })
            }
            // The invoice's own paid flag is checked first; the local "paid" state only covers the
            // time until fresh data marks the invoice paid.
            if (isPaid) {
                Text("✓ PAID", color = T.accent, fontSize = 12.sp, fontFamily = mono,
                    modifier = Modifier.padding(vertical = 14.dp))
            } else if (state == "paid") {
                Text("✓ PAID — service restored", color = T.accent, fontSize = 12.sp,
                    fontFamily = mono, modifier = Modifier.padding(vertical = 14.dp))
            } else {
                GhostButton(
                    when (state) {
                        "pushing" -> "sending prompt…"
                        "polling" -> "waiting for approval…"
                        else -> "Pay now"
                    },
                    color = T.accent,
                    onClick = {
                    // Ignore taps while a payment is already in flight.
                    if (state != "pushing" && state != "polling") {
                        // state changes before the coroutine starts, so a second tap that arrives
                        // before polling begins is already ignored.
                        state = "pushing"; msg = null
                        scope.launch { payInvoice(api, inv, { state = it }, onPaid, { msg = it }) }
                    }
                })
            }
        }
        // Any error or timeout text stays under the row until the next tap clears it.
        msg?.let {
            Spacer(Modifier.height(4.dp))
            Text("• $it", color = T.warn, fontSize = 11.sp, fontFamily = mono)
        }
    }
    Hairline()
}

/**
 * Pays [inv]: starts the mobile-money prompt ("pushing"), then polls the order every 3 s
 * ("polling") until it is paid ("paid", then [onPaid]). A failed start, or no approval within
 * about two minutes, goes back to idle with a message so the row can be tapped again.
 */
private suspend fun payInvoice(api: AppApi, inv: Invoice, setState: (String) -> Unit, onPaid: () -> Unit, setMsg: (String?) -> Unit) {
    // If the payment cannot be started, the row goes back to idle with the server's message and
    // polling is never reached.
    val orderId = when (val r = api.payInvoice(inv.id)) {
        is ApiResult.Ok -> r.data.orderId
        is ApiResult.Err -> { setState(""); setMsg(r.message); return }
    }
    setState("polling")
    // 40 polls at 3 s apart give the 120 s window, and the first check comes 3 s after the prompt
    // is sent.
    repeat(40) {
        delay(3_000)
        // An error while polling is treated as "not paid yet"; the next poll tries again.
        if ((api.invoiceStatus(orderId) as? ApiResult.Ok)?.data == true) { setState("paid"); onPaid(); return }
    }
    // This is reached only after all 40 polls fail to report paid, and it re-enables the Pay now
    // button.
    setState(""); setMsg("No approval yet — check your phone, then tap Pay now again.")
}

/**
 * uppercase makes the match ignore case, so "prepaid" and "Prepaid" both get the PREPAID note.
 */
private fun billingModeNote(mode: String) = when (mode.uppercase()) {
    "PREPAID" -> "PREPAID: device fee billed on the 1st for the month ahead; unpaid past grace = service suspended."
    "POSTPAID" -> "POSTPAID: device fee + commission on your collections, billed after the month ends — chased, never cut off."
    "FREE" -> "FREE: the platform charges you nothing."
    else -> ""
}
