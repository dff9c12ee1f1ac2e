/*
 * Shows an account's money and sales figures behind a row of mode chips, loading each mode's data
 * from AppApi through ResourcePane. InsightsScreen keeps the chosen mode and the payment-status
 * filter in remembered state. Each mode branch hands ResourcePane a loader lambda and a key
 * string, then renders the loaded value in a LazyColumn. RevenuePane keeps its own day/month/year
 * grouping, and InsightsBody lays out the insights report section by section. Two Canvas bar
 * charts scale every bucket against the largest revenue value and draw the cash amount in accent
 * over a translucent total bar.
 */
package tz.co.thamani.hotspot.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tz.co.thamani.hotspot.data.Account
import tz.co.thamani.hotspot.data.AppApi
import tz.co.thamani.hotspot.data.Insights
import tz.co.thamani.hotspot.data.RevenueBucket
import tz.co.thamani.hotspot.ui.theme.T
import tz.co.thamani.hotspot.ui.theme.grotesk
import tz.co.thamani.hotspot.ui.theme.mono

/**
 * Status chips for the PAYMENTS mode. ALL is sent to api.transactions as a null status, and every
 * other entry is sent as itself.
 */
private val TX_FILTERS = listOf("ALL", "SUCCESS", "FAILED", "PENDING", "EXPIRED")

/**
 * Revenue, sales, payments and insights behind one mode selector. A sales
 * account only gets the REVENUE and SALES modes.
 */
@Composable
fun InsightsScreen(api: AppApi, account: Account, modifier: Modifier = Modifier) {
    // Remembered per account.role, while isSales picks the list: a sales account gets two modes
    // and any other account gets four.
    val modes = remember(account.role) {
        if (account.isSales) listOf("REVENUE", "SALES")
        else listOf("REVENUE", "SALES", "PAYMENTS", "INSIGHTS")
    }
    // REVENUE is in both mode lists, so a sales account never starts on a mode it cannot select.
    var mode by remember { mutableStateOf("REVENUE") }
    var txFilter by remember { mutableStateOf("ALL") }
    // Any mode without its own case falls to else for both title and kicker, and in practice that
    // is only INSIGHTS.
    val title = when (mode) {
        "PAYMENTS" -> "Payments"; "SALES" -> "Sales"; "REVENUE" -> "Revenue"; else -> "Insights"
    }
    // Only the INSIGHTS kicker carries account.role, for example "INSIGHTS · " followed by the
    // role.
    val kicker = when (mode) {
        "PAYMENTS" -> "RAW GATEWAY ROWS"; "SALES" -> "REALISED SALES"; "REVENUE" -> "MONEY IN"
        else -> "INSIGHTS · ${account.role}"
    }
    Column(modifier) {
        Row(Modifier.fillMaxWidth().padding(start = 20.dp, top = 8.dp, end = 20.dp)) {
            Column(Modifier.weight(1f)) {
                MicroLabel(kicker)
                Spacer(Modifier.height(4.dp))
                Text(title, color = T.text, style = MaterialTheme.typography.titleLarge)
            }
        }
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Tapping a chip writes that mode into state, and the when below then switches the
            // body to that mode's pane.
            modes.forEach { m -> FilterChipV4(m, mode == m) { mode = m } }
        }
        when (mode) {
            "PAYMENTS" -> {
                Column {
                    Row(
                        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())
                            .padding(horizontal = 20.dp), horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Selecting a status chip only changes txFilter; the loader and key below
                        // both read it.
                        TX_FILTERS.forEach { f -> FilterChipV4(f, txFilter == f) { txFilter = f } }
                    }
                    // The key joins mode and filter, for example PAYMENTS/FAILED, so each filter
                    // has its own key. The loader asks for at most 100 rows.
                    ResourcePane(
                        { api.transactions(if (txFilter == "ALL") null else txFilter, limit = 100) },
                        key = "$mode/$txFilter",
                    ) { txns ->
                        if (txns.isEmpty()) EmptyState("No payments for “$txFilter”.")
                        else LazyColumn(contentPadding = PaddingValues(horizontal = 20.dp, vertical = 8.dp)) {
                            // SUCCESS maps to ok and PENDING to warn. Every other status,
                            // including FAILED and EXPIRED, gets the fault colour.
                            items(txns) { t ->
                                val c = when (t.status) {
                                    "SUCCESS" -> T.ok; "PENDING" -> T.warn; else -> T.fault
                                }
                                // listOfNotNull drops null parts, and ifEmpty turns an empty pkg
                                // into null so it is dropped too. The time uses paidAt and falls
                                // back to createdAt, so an unpaid row shows when it was created.
                                // For example, a phone number, an empty pkg and a time give
                                // "msisdn · time".
                                ListRowV4(
                                    primary = t.orderId,
                                    secondary = listOfNotNull(
                                        t.msisdn, t.pkg.ifEmpty { null },
                                        relTime(t.paidAt ?: t.createdAt),
                                    ).joinToString(" · "),
                                    trailing = { Pill(t.status, c) },
                                )
                            }
                        }
                    }
                }
            }
            "SALES" -> ResourcePane({ api.sales() }, key = mode) { page ->
                if (page.rows.isEmpty()) EmptyState("No sales yet.")
                else LazyColumn(contentPadding = PaddingValues(horizontal = 20.dp, vertical = 8.dp)) {
                    // The month summary is added only when the page has one. An empty rows list
                    // shows the empty state above, even when a summary exists.
                    page.summary?.let { s ->
                        item {
                            BigStat(money(s.monthTzs), "TZS · MONTH")
                            Spacer(Modifier.height(12.dp)); Hairline(); Spacer(Modifier.height(12.dp))
                        }
                    }
                    // A null device is dropped, so such a row shows only its relative paid time.
                    items(page.rows) { r ->
                        ListRowV4(
                            primary = "${r.pkg} · ${r.code}",
                            secondary = listOfNotNull(r.device, relTime(r.paidAt)).joinToString(" · "),
                            trailing = { Text(money(r.amountTzs), color = T.text, style = MaterialTheme.typography.labelSmall) },
                        )
                    }
                }
            }
            "REVENUE" -> RevenuePane(api)
            else -> ResourcePane({ api.insights(7, null) }, key = mode) { ins -> InsightsBody(ins) }
        }
    }
}

/** Today/month/year KPIs, the revenue series for the chosen grouping and a
 *  by-device split. */
@Composable
private fun RevenuePane(api: AppApi) {
    // Starts at month. The value is passed straight to api.revenue, so it must be one of the chip
    // values below.
    var group by remember { mutableStateOf("month") }
    // Keyed by the grouping alone, so switching chips gives ResourcePane a new key and a new
    // revenue(group) loader.
    ResourcePane({ api.revenue(group) }, key = group) { rev ->
        LazyColumn(contentPadding = PaddingValues(horizontal = 20.dp, vertical = 8.dp)) {
            // The KPIs, grouping chips, chart and BY DEVICE label all sit in one lazy item, so
            // they scroll as a single block above the device rows.
            item {
                Row(Modifier.fillMaxWidth()) {
                    StatColumn("TODAY", money(rev.todayTzs), modifier = Modifier.weight(1f))
                    StatColumn("MONTH", money(rev.monthTzs), modifier = Modifier.weight(1f))
                    StatColumn("YEAR", money(rev.yearTzs), modifier = Modifier.weight(1f))
                }
                Spacer(Modifier.height(16.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each pair maps the value sent to the API to the label shown on the chip.
                    listOf("day" to "DAY", "month" to "MONTH", "year" to "YEAR").forEach { (v, l) ->
                        FilterChipV4(l, group == v) { group = v }
                    }
                }
                Spacer(Modifier.height(16.dp))
                // An empty series skips both the chart and its divider, leaving the KPIs followed
                // directly by BY DEVICE.
                if (rev.series.isNotEmpty()) {
                    RevenueSeriesChart(rev.series)
                    Spacer(Modifier.height(20.dp)); Hairline(); Spacer(Modifier.height(12.dp))
                }
                MicroLabel("BY DEVICE"); Spacer(Modifier.height(8.dp))
            }
            // kindLabel gets no location here. When it returns null, a voucher- or admin-muted
            // device reads "muted", and any other device has no secondary line. The trailing text
            // shows revenue and sales count.
            items(rev.byDevice) { d ->
                ListRowV4(
                    primary = d.device,
                    secondary = kindLabel(d.kind, null, d.bandwidthMb, d.credits)
                        ?: if (d.voucherMuted || d.adminMuted) "muted" else null,
                ) { Text("${money(d.revenueTzs)} · ${d.sales}", color = T.text) }
            }
        }
    }
}

/** The revenue series bar chart — cash (accent) drawn over the gateway+cash
 *  total of each bucket. */
@Composable
private fun RevenueSeriesChart(series: List<RevenueBucket>) {
    // The largest bucket revenue, floored at 1.0 and set to 1.0 for an empty list, so the ratios
    // below never divide by zero.
    val max = series.maxOfOrNull { it.revenueTzs }?.coerceAtLeast(1.0) ?: 1.0
    Canvas(Modifier.fillMaxWidth().height(120.dp)) {
        val n = series.size
        if (n == 0) return@Canvas
        val gap = 8.dp.toPx()
        // Splits the width among n bars and n-1 gaps, at least 2px each. For example, 300px wide,
        // 3 buckets and a 16px gap give (300 - 32) / 3 ≈ 89.3px per bar.
        val barW = ((size.width - gap * (n - 1)) / n).coerceAtLeast(2f)
        // Bars are laid left to right at a stride of bar width plus gap, and each is drawn upward
        // from the canvas bottom.
        series.forEachIndexed { i, b ->
            val x = i * (barW + gap)
            // Height is the bucket's share of the max. For example, 500 against a max of 2000 on a
            // 240px canvas gives 60px. The 2px floor keeps a stub visible for a zero bucket.
            val total = (size.height * (b.revenueTzs / max)).toFloat().coerceAtLeast(2f)
            drawRoundRect(
                Color.White.copy(alpha = 0.14f), Offset(x, size.height - total), Size(barW, total),
                cornerRadius = CornerRadius(3.dp.toPx()),
            )
            // Drawn after the total so the accent bar sits on top from the same baseline. A zero
            // or negative cash value clamps to 0 and draws nothing.
            val cash = (size.height * (b.cashTzs / max)).toFloat().coerceAtLeast(0f)
            if (cash > 0f) {
                drawRoundRect(T.accent, Offset(x, size.height - cash), Size(barW, cash),
                    cornerRadius = CornerRadius(3.dp.toPx()))
            }
        }
    }
    // The legend names the two bar colours: accent for cash and faint for the gateway-plus-cash
    // total.
    Spacer(Modifier.height(6.dp))
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text("cash", color = T.accent, fontSize = 9.sp, fontFamily = mono)
        Text("gateway + cash", color = T.textFaint, fontSize = 9.sp, fontFamily = mono)
    }
}

/** The body of the INSIGHTS tab. */
@Composable
fun InsightsBody(ins: Insights) {
    LazyColumn(contentPadding = PaddingValues(horizontal = 20.dp, vertical = 8.dp)) {
        // The findings block, with its intro text and closing divider, appears only when there is
        // at least one finding.
        if (ins.findings.isNotEmpty()) {
            item {
                MicroLabel("★ WHAT TO DO"); Spacer(Modifier.height(8.dp))
                Text(
                    "Concrete actions ranked by measured impact. Every number cites " +
                    "real data — nothing is estimated.",
                    color = T.textFaint, fontSize = 12.sp,
                )
                Spacer(Modifier.height(8.dp))
            }
            // The primary text falls back from title to type to hint, and the secondary from
            // because to hint. The impact amount shows only when it is above zero.
            items(ins.findings) { f ->
                ListRowV4(
                    primary = f.title.ifEmpty { f.type.ifEmpty { f.hint } },
                    secondary = f.because.ifEmpty { f.hint },
                ) { if (f.impactTzs > 0) Text(money(f.impactTzs), color = T.accent) }
            }
            item { Spacer(Modifier.height(4.dp)); Hairline(); Spacer(Modifier.height(16.dp)) }
        }
        item {
            // The revenue chart is always shown, labelled with the report's day count, for example
            // "REVENUE · 7d".
            MicroLabel("REVENUE · ${ins.days}d"); Spacer(Modifier.height(10.dp))
            RevenueChart(ins); Spacer(Modifier.height(24.dp))
        }
        // The trial funnel is hidden when no trials were granted, so zero counts and their
        // conversion figure never show.
        if (ins.trialsGranted > 0) {
            item {
                MicroLabel("FREE-TRIAL FUNNEL"); Spacer(Modifier.height(8.dp))
                Row(Modifier.fillMaxWidth()) {
                    StatColumn("GRANTED", "${ins.trialsGranted}", modifier = Modifier.weight(1f))
                    StatColumn("CONVERTED", "${ins.trialsConverted}", modifier = Modifier.weight(1f))
                    StatColumn("CONVERSION", "${ins.conversionPct}%", color = T.accent,
                        modifier = Modifier.weight(1f))
                }
                Spacer(Modifier.height(20.dp)); Hairline(); Spacer(Modifier.height(16.dp))
            }
        }
        // The peak window shows only when a start hour exists, which makes the !! below hold.
        if (ins.peakFromHour != null) {
            item {
                MicroLabel("PEAK BUYING WINDOW"); Spacer(Modifier.height(6.dp))
                Row(verticalAlignment = Alignment.Bottom) {
                    // A missing end hour falls back to two hours after the start, for example 18
                    // gives hourRange(18, 20).
                    Text(
                        hourRange(ins.peakFromHour!!, ins.peakToHour ?: (ins.peakFromHour!! + 2)),
                        color = T.text, fontSize = 28.sp, fontWeight = FontWeight.Light, fontFamily = grotesk,
                    )
                    Spacer(Modifier.width(10.dp))
                    Text(
                        "${ins.peakSharePct}% of sales", color = T.accent, fontSize = 11.sp,
                        fontFamily = mono, modifier = Modifier.padding(bottom = 6.dp),
                    )
                }
                Spacer(Modifier.height(20.dp)); Hairline(); Spacer(Modifier.height(16.dp))
            }
        }
        // This header and the BY DEVICE header are always shown, even when their lists are empty.
        item { MicroLabel("TOP SELLING PACKAGES"); Spacer(Modifier.height(8.dp)) }
        items(ins.topPackages) { p ->
            ListRowV4(p.name, "${p.purchases} sales") {
                Text(money(p.revenueTzs), color = T.text, style = MaterialTheme.typography.labelSmall)
            }
        }
        item { Spacer(Modifier.height(16.dp)); MicroLabel("BY DEVICE"); Spacer(Modifier.height(8.dp)) }
        // Unlike the revenue pane, the location name is passed to kindLabel, and the trailing
        // count is purchases.
        items(ins.byDevice) { d ->
            val muted = d.voucherMuted || d.adminMuted
            ListRowV4(
                primary = d.device,
                secondary = kindLabel(d.kind, d.location?.name, d.bandwidthMb, d.credits)
                    ?: if (muted) "muted" else null,
            ) { Text("${money(d.revenueTzs)} · ${d.purchases}", color = T.text) }
        }
        // The customer totals always show. The roaming note is added only when at least one
        // customer roams.
        item {
            Spacer(Modifier.height(20.dp))
            Row(Modifier.fillMaxWidth()) {
                StatColumn("WITH PHONE", "${ins.customersWithPhone}", modifier = Modifier.weight(1f))
                StatColumn("REPEAT", "${ins.repeatCustomers}", modifier = Modifier.weight(1f))
                StatColumn("REPEAT %", "${ins.repeatPct}%", color = T.accent, modifier = Modifier.weight(1f))
            }
            if (ins.roamingCustomers > 0) {
                Spacer(Modifier.height(10.dp))
                Text(
                    "${ins.roamingCustomers} customers use more than one of your sites",
                    color = T.textFaint, fontSize = 10.sp, fontFamily = mono,
                )
            }
        }
        if (ins.topCustomers.isNotEmpty()) {
            item { Spacer(Modifier.height(16.dp)); MicroLabel("TOP CUSTOMERS"); Spacer(Modifier.height(8.dp)) }
            // The visit count shows only above one, and a null firstSeen is left out. The
            // secondary line is null when nothing remains and the customer isn't roaming, and
            // the roaming tag stands alone when nothing else remains.
            items(ins.topCustomers) { c ->
                val rest = listOfNotNull(
                    if (c.purchases > 1) "${c.purchases} visits" else null, c.firstSeen,
                ).joinToString(" · ")
                // For example, 3 purchases, a firstSeen value and roaming give "3 visits ·
                // firstSeen · roaming".
                ListRowV4(
                    primary = c.msisdn,
                    secondary = if (c.roaming) listOf(rest, "roaming").filter(String::isNotEmpty).joinToString(" · ") else rest.ifEmpty { null },
                ) { Text(money(c.spendTzs), color = T.text) }
            }
        }
    }
}

/** Daily revenue bars with each day's cash share drawn in accent. */
@Composable
private fun RevenueChart(ins: Insights) {
    // Same scaling and layout as RevenueSeriesChart, applied to the daily list. The max floor of
    // 1.0 guards the division.
    val max = ins.daily.maxOfOrNull { it.revenueTzs }?.coerceAtLeast(1.0) ?: 1.0
    Canvas(Modifier.fillMaxWidth().height(120.dp)) {
        val n = ins.daily.size
        // An empty daily list draws nothing, though the legend below is still shown.
        if (n == 0) return@Canvas
        val gap = 8.dp.toPx()
        val barW = ((size.width - gap * (n - 1)) / n).coerceAtLeast(2f)
        ins.daily.forEachIndexed { i, d ->
            val x = i * (barW + gap)
            val total = (size.height * (d.revenueTzs / max)).toFloat().coerceAtLeast(2f)
            drawRoundRect(
                Color.White.copy(alpha = 0.14f), Offset(x, size.height - total), Size(barW, total),
                cornerRadius = CornerRadius(3.dp.toPx()),
            )
            val cash = (size.height * (d.cashTzs / max)).toFloat().coerceAtLeast(0f)
            if (cash > 0f) {
                drawRoundRect(T.accent, Offset(x, size.height - cash), Size(barW, cash),
                    cornerRadius = CornerRadius(3.dp.toPx()))
            }
        }
    }
    Spacer(Modifier.height(6.dp))
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        // The legend pairs the accent colour with cash and the faint colour with the total bar.
        Text("cash", color = T.accent, fontSize = 9.sp, fontFamily = mono)
        Text("total", color = T.textFaint, fontSize = 9.sp, fontFamily = mono)
    }
}
