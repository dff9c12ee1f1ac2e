/*
 * Builds the home dashboard. HomeScreen gives ResourcePane the summary loader and a 60-second
 * `autoRefreshMs`, then fills one LazyColumn with a header, an update banner, account alerts, a
 * role-specific body and a footer. The body depends on whether the loaded summary is
 * `Summary.Seller` or `Summary.Ops`. `opsHome` and `sellerHome` are LazyListScope extensions, so
 * they add items to that same list rather than composing on their own. UpdateBanner fetches
 * release data itself, while AccountAlerts and the seller body read flags from the `Account`
 * passed in.
 */
package tz.co.thamani.hotspot.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tz.co.thamani.hotspot.data.Account
import tz.co.thamani.hotspot.data.ApiResult
import tz.co.thamani.hotspot.data.AppApi
import tz.co.thamani.hotspot.data.AppRelease
import tz.co.thamani.hotspot.data.OpsSummary
import tz.co.thamani.hotspot.data.SellerSummary
import tz.co.thamani.hotspot.data.Summary
import tz.co.thamani.hotspot.ui.theme.T
import tz.co.thamani.hotspot.ui.theme.grotesk
import tz.co.thamani.hotspot.ui.theme.mono

/**
 * Shared list padding; the 28dp bottom inset keeps the last item clear of the screen edge.
 */
val screenPad = PaddingValues(start = 20.dp, top = 8.dp, end = 20.dp, bottom = 28.dp)

@Composable
fun HomeScreen(
    api: AppApi,
    account: Account,
    onSell: () -> Unit,
    onGenerate: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The content lambda gets the loaded summary as `result`, and the `when` below picks the
    // layout from its type.
    ResourcePane(load = { api.summary() }, modifier = modifier, autoRefreshMs = 60_000) { result ->
        LazyColumn(Modifier.fillMaxWidth(), contentPadding = screenPad) {
            item {
                ScreenHeader(kicker = account.tenantKicker(), title = "Overview")
                Spacer(Modifier.height(20.dp))
            }
            item { UpdateBanner(api) }
            item { AccountAlerts(account) }

            // Both branches only add items, so the role body sits between the alerts and the
            // footer in the same scrolling list.
            when (result) {
                is Summary.Seller -> sellerHome(result.s, account, api, onSell, onGenerate)
                is Summary.Ops -> opsHome(result.s, onSell, onGenerate)
            }

            item { Spacer(Modifier.height(28.dp)); Text("── heading 02 ──", color = T.textGhost, style = MaterialTheme.typography.labelSmall) }
        }
    }
}

/**
 * Update banner. Shown only when the server reports a release with a version code above
 * this build's (1); offers to open the release link. Renders nothing when up to date or
 * when the check fails.
 */
@Composable
private fun UpdateBanner(api: AppApi) {
    val ctx = LocalContext.current
    // With no keys, produceState runs the fetch once each time the banner enters composition; a
    // non-Ok result leaves the value null.
    val release by produceState<AppRelease?>(initialValue = null) {
        value = (api.appVersion() as? ApiResult.Ok)?.data
    }
    // The early return comes before any layout, so no trailing spacer is left behind when there is
    // nothing to show.
    val r = release ?: return
    // For example, a versionCode of 1 returns here and a versionCode of 2 shows the banner.
    if (r.versionCode <= 1) return
    Column(
        Modifier.fillMaxWidth()
            .border(1.dp, T.accent.copy(alpha = .6f), RoundedCornerShape(14.dp))
            .padding(16.dp),
    ) {
        Text("UPDATE AVAILABLE · v${r.versionName}", color = T.accent, fontSize = 12.sp, fontWeight = FontWeight.Bold, fontFamily = mono)
        r.notes?.let { Spacer(Modifier.height(6.dp)); Text(it, color = T.text, fontSize = 14.sp, fontFamily = grotesk) }
        Spacer(Modifier.height(10.dp))
        PrimaryButton("Update now", onClick = { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(r.url))) })
    }
    // The gap sits outside the bordered Column, so it only appears when the banner is drawn.
    Spacer(Modifier.height(20.dp))
}

/** Service-suspension, payment and verification alerts. */
@Composable
private fun AccountAlerts(account: Account) {
    // Suspension takes over: returning here hides the payment and verification cards while the
    // service is blocked.
    if (account.serviceBlocked) {
        AlertCard(T.fault, "⚠ SERVICE SUSPENDED", account.blockedMessage ?: account.defaultBlockMsg())
        Spacer(Modifier.height(20.dp))
        return
    }
    // Payments nudge — operators only, until a gateway is ready or the warning is acknowledged.
    if (!account.isSales && !account.paymentsReady && !account.paymentsAcknowledged) {
        AlertCard(T.warn, "PAYMENTS NOT CONNECTED",
            account.paymentsMessage ?: "No payment gateway is connected — customers can't pay online yet. Connect one in the portal (My Account → Payments).")
        Spacer(Modifier.height(20.dp))
    }
    // Needs a non-null day count and any status other than VERIFIED. PENDING gets the calm accent
    // card and every other status gets the warning. For example, 1 day reads "1 day" and 3 reads
    // "3 days".
    if (!account.isSales && account.kycDaysLeft != null && account.kycStatus != "VERIFIED") {
        val (color, head, body) = if (account.kycStatus == "PENDING")
            Triple(T.accent, "VERIFICATION UNDER REVIEW", "Your documents are with the platform — nothing to do.")
        else Triple(T.warn, "VERIFY YOUR ACCOUNT",
            "Verify within ${account.kycDaysLeft} day${if (account.kycDaysLeft == 1) "" else "s"} to keep selling. Upload documents in the portal (My Account).")
        AlertCard(color, head, body)
        Spacer(Modifier.height(20.dp))
    }
}

/* ── admin / operator ── */

private fun Account.tenantKicker() = when {
    // Order matters: an account flagged both admin and sales shows the ADMIN kicker, and a null
    // operatorId shows a dash.
    isAdmin -> "ADMIN · PLATFORM"
    isSales -> "SALES · ID $id"
    else -> "OPERATOR · TENANT ${operatorId ?: "—"}"
}

/**
 * Used only when the server sends no `blockedMessage`. Sales accounts get the office text whatever
 * the reason, only the exact reason "KYC" gets the verification text, and any other reason,
 * including null, falls to the unpaid-invoice text.
 */
private fun Account.defaultBlockMsg() = when {
    isSales -> "Nothing can be sold — please call the office."
    blockedReason == "KYC" -> "Your account isn't verified. Upload documents in the portal to resume selling."
    else -> "The platform invoice is unpaid. Open More → Billing to pay and resume service."
}

/**
 * The border is the given colour at 60% alpha and the heading uses it at full strength, so one
 * colour sets both the severity and the look.
 */
@Composable
private fun AlertCard(color: Color, head: String, body: String) {
    Column(
        Modifier.fillMaxWidth()
            .border(1.dp, color.copy(alpha = .6f), RoundedCornerShape(14.dp))
            .padding(16.dp),
    ) {
        Text(head, color = color, fontSize = 12.sp, fontWeight = FontWeight.Bold, fontFamily = mono)
        Spacer(Modifier.height(6.dp))
        Text(body, color = T.text, fontSize = 14.sp, fontFamily = grotesk)
    }
}

/**
 * Adds three items: the collection figures, the voucher stock and the two actions.
 */
private fun LazyListScope.opsHome(
    s: OpsSummary, onSell: () -> Unit, onGenerate: () -> Unit,
) {
    item {
        MicroLabel("COLLECTIONS · TODAY")
        Spacer(Modifier.height(6.dp))
        BigStat(money(s.todayTzs), "TZS")
        Spacer(Modifier.height(6.dp)); Hairline(); Spacer(Modifier.height(14.dp))
        Row(Modifier.fillMaxWidth()) {
            StatColumn("MONTH", money(s.monthTzs), modifier = Modifier.weight(1f))
            // The label carries the cash share of the month; see cashPct for how it is rounded.
            StatColumn("CASH ${cashPct(s)}%", money(s.monthCashTzs), modifier = Modifier.weight(1f))
        }
        Spacer(Modifier.height(18.dp))
        Row(Modifier.fillMaxWidth()) {
            StatColumn("DEVICES", "${s.devicesOnline}/${s.devicesTotal}", modifier = Modifier.weight(1f))
            StatColumn("ACTIVATED", s.activatedToday.toString(), modifier = Modifier.weight(1f))
            // Pending is drawn in the warning colour only when at least one item is pending.
            StatColumn("PENDING", s.pending.toString(),
                color = if (s.pending > 0) T.warn else T.text, modifier = Modifier.weight(1f))
        }
        Spacer(Modifier.height(24.dp))
    }
    item {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            MicroLabel("VOUCHERS", modifier = Modifier.weight(1f))
            // The header total is the sum of all stock counts, so an empty map shows 0.
            Text("${s.voucherStock.values.sum()}", color = T.text, fontSize = 20.sp,
                fontWeight = FontWeight.Light, fontFamily = grotesk)
        }
        Spacer(Modifier.height(12.dp))
        VoucherSpectrum(s.voucherStock)
        Spacer(Modifier.height(28.dp))
    }
    item {
        PrimaryButton("Generate vouchers", onGenerate, icon = Icons.Filled.Add)
        Spacer(Modifier.height(10.dp))
        GhostButton("Sell vouchers", onSell, Modifier.fillMaxWidth(), icon = Icons.Filled.Bolt)
    }
}

/**
 * The guard returns 0 for a zero or negative month total instead of dividing by it. The result is
 * truncated, not rounded: cash 99,999 of 150,000 gives 66.666, which shows as 66%.
 */
private fun cashPct(s: OpsSummary): Int =
    if (s.monthTzs > 0.0) (s.monthCashTzs / s.monthTzs * 100.0).toInt() else 0

/* ── seller ── */

private fun LazyListScope.sellerHome(
    s: SellerSummary, account: Account, api: AppApi, onSell: () -> Unit, onGenerate: () -> Unit,
) {
    // Items are added in this order: today's sales, the float card, the commission card when
    // present, the handover, then stock and actions.
    item {
        MicroLabel("SALES · TODAY")
        Spacer(Modifier.height(6.dp))
        BigStat(money(s.todayTzs), "TZS")
        Spacer(Modifier.height(6.dp)); Hairline(); Spacer(Modifier.height(14.dp))
        Row(Modifier.fillMaxWidth()) {
            StatColumn("MONTH", money(s.monthTzs), modifier = Modifier.weight(1f))
            StatColumn("ALL TIME", money(s.allTzs), modifier = Modifier.weight(1f))
            StatColumn("COUNT", s.monthCount.toString(), modifier = Modifier.weight(1f))
        }
        Spacer(Modifier.height(24.dp))
    }
    item {
        AgentFloatCard(api)
        Spacer(Modifier.height(24.dp))
    }
    // Whether the commission item exists is decided each time the list is built, so a refresh that
    // changes `commissionPct` can add or drop it.
    if (s.commissionPct != null) {
        item { CommissionCard(s); Spacer(Modifier.height(24.dp)) }
    }
    item {
        MicroLabel("HANDOVER · END OF DAY")
        Spacer(Modifier.height(6.dp))
        // The big figure is the server's `handoverTzs` as sent. The caption only shows the cash
        // and commission parts and does not recompute it, and a null commission shows as 0.
        BigStat(money(s.handoverTzs), "TZS", T.accent, false)
        Spacer(Modifier.height(4.dp))
        Text(
            "cash ${money(s.todayCashTzs)} − commission ${money(s.commissionTodayTzs ?: 0.0)}",
            color = T.textGhost, fontSize = 11.sp, fontFamily = mono,
        )
        Spacer(Modifier.height(24.dp))
    }
    item {
        MicroLabel("STOCK · MINE")
        Spacer(Modifier.height(12.dp))
        VoucherSpectrum(s.stock)
        // The holding line appears only with a positive limit. It turns to the warning colour only
        // when `stockRoom` is exactly 0.
        if (account.stockLimit > 0) {
            Spacer(Modifier.height(8.dp))
            Text(
                "holding ${account.stockHeld}/${account.stockLimit} unsold codes",
                color = if (account.stockRoom == 0) T.warn else T.textFaint,
                fontSize = 11.sp, fontFamily = mono,
            )
        }
        Spacer(Modifier.height(28.dp))
        // The button combinations are: both rights give a primary Generate and a ghost Sell with a
        // 10dp gap, sell only gives a primary Sell, generate only gives a primary Generate, and
        // neither gives no buttons.
        if (account.canGenerate) {
            PrimaryButton("Generate stock", onGenerate, icon = Icons.Filled.Add)
            if (account.canSell) {
                Spacer(Modifier.height(10.dp))
            }
        }
        // Selling is the primary action unless generating is offered as well.
        if (account.canSell) {
            if (account.canGenerate) {
                GhostButton("Sell a voucher", onSell, Modifier.fillMaxWidth(), icon = Icons.Filled.Bolt)
            } else {
                PrimaryButton("Sell a voucher", onSell, icon = Icons.Filled.Bolt)
            }
        }
    }
}

@Composable
private fun CommissionCard(s: SellerSummary) {
    Column(
        Modifier.fillMaxWidth()
            .border(1.dp, T.accent.copy(alpha = .4f), RoundedCornerShape(16.dp))
            .padding(16.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            MicroLabel("COMMISSION · MONTH", color = T.accent, modifier = Modifier.weight(1f))
            // `toInt()` truncates, so 7.5 shows as "7%". The only caller checks `commissionPct`
            // for null before showing the card.
            Text("${s.commissionPct?.toInt()}%", color = T.accent, fontSize = 13.sp,
                fontWeight = FontWeight.Bold, fontFamily = mono)
        }
        Spacer(Modifier.height(8.dp))
        // Null monthly or all-time commission values are shown as 0 rather than hiding the
        // figures.
        BigStat(money(s.commissionMonthTzs ?: 0.0), "TZS", T.text, false)
        Text("all-time ${money(s.commissionAllTzs ?: 0.0)} · realised only",
            color = T.textGhost, fontSize = 10.sp, fontFamily = mono)
    }
}
