/*
 * Part of the API server stand-in (see ApiServer.kt): the reads behind the Insights and Live tabs (revenue,
 * sales, transactions, insights, online), each computed from the world's sales, payments, vouchers, devices
 * and online sessions as they are when asked, so a sale or payment recorded since shows in the next read.
 */
package tz.co.thamani.hotspot.stubs

import org.json.JSONArray
import org.json.JSONObject
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.YearMonth
import java.util.Locale

fun World.insightRequests(): Map<String, (ApiServer.Req) -> JSONObject> = mapOf(
    "revenue" to { r -> revenue(r.me, r.str("group") ?: "month", r.long("device")) },
    "sales" to { r ->
        val since = r.str("since")
        val all = saleViews(r.me, null)
        val rows = all.filter { since == null || it.s.paidAt >= since }.sortedByDescending { it.s.paidAt }.take(r.int("limit") ?: 100)
        ok().put("sales", JSONArray().addAll(rows) { v ->
            JSONObject().put("paid_at", v.s.paidAt).put("amount_tzs", v.s.amountTzs).put("gateway", v.s.gateway)
                .put("msisdn", v.s.msisdn).put("code", v.voucher?.code.orEmpty()).put("package", v.pkg?.name.orEmpty())
                .put("device", v.device?.name.orEmpty())
                .put("seller", v.s.sellerId?.let { id -> users.firstOrNull { it.id == id }?.name }.orEmpty())
        }).put("summary", salesSummary(r.me, all))
    },
    "transactions" to { r ->
        val status = r.str("status")?.uppercase()
        if (status != null && status !in setOf("SUCCESS", "FAILED", "PENDING", "EXPIRED")) throw ApiServer.Refused("Unknown status $status.")
        val since = r.str("since")
        val rows = payments.filter { visible(r.me, it.operatorId) && !r.me.isSales }
            .filter { (status == null || it.status == status) && (since == null || it.createdAt >= since) }
            .sortedByDescending { it.createdAt }.take(r.int("limit") ?: 100)
        ok().put("transactions", JSONArray().addAll(rows) { p ->
            JSONObject().put("id", p.id).put("order_id", p.orderId).put("amount_tzs", p.amountTzs).put("status", p.status)
                .put("msisdn", p.msisdn).put("created_at", p.createdAt)
                .put("package", packages.firstOrNull { it.id == p.packageId }?.name.orEmpty())
                .apply { p.failReason?.let { put("fail_reason", it) } }
        })
    },
    "insights" to { r -> insights(r.me, (r.int("days") ?: 7).coerceIn(1, 366), r.long("device")) },
    "online" to { r ->
        val now = LocalDateTime.now()
        val rows = online.filter { visible(r.me, it.operatorId) && !r.me.isSales }.sortedByDescending { it.sinceEpochMs }
        ok().put("sessions", JSONArray().addAll(rows) { o ->
            JSONObject().put("voucher", o.voucher).put("since", o.sinceEpochMs).put("client_mac", o.clientMac).put("ip", o.ip)
                .put("up_bytes", o.upBytes).put("down_bytes", o.downBytes).put("source", o.source)
                .put("device", devices.firstOrNull { it.id == o.deviceId }?.name.orEmpty())
                .apply { voucherEnd(o.voucher)?.let { put("minutes_left", Duration.between(now, it).toMinutes().coerceAtLeast(0)) } }
        })
    },
)

/** A sale with what it sold: the voucher, its package and the device it works on. */
private class SaleView(val s: World.Sale, val voucher: World.Voucher?, val pkg: World.Package?, val device: World.Device?) {
    val at: LocalDateTime = LocalDateTime.parse(s.paidAt.replace(' ', 'T'))
    val day: LocalDate get() = at.toLocalDate()
    val cash get() = s.gateway.equals("CASH", ignoreCase = true)
}

private fun World.saleViews(u: World.User, device: Long?): List<SaleView> = salesOf(u).map { s ->
    val v = vouchers.firstOrNull { it.id == s.voucherId }
    SaleView(s, v, v?.let { packages.firstOrNull { p -> p.id == it.packageId } }, v?.deviceId?.let { d -> devices.firstOrNull { it.id == d } })
}.filter { device == null || it.device?.id == device }

private fun List<SaleView>.tzs() = sumOf { it.s.amountTzs }
private fun List<SaleView>.customers() = map { it.s.msisdn }.filter { it.isNotBlank() }.distinct().size
private fun tzsText(x: Double) = "TZS " + String.format(Locale.US, "%,.0f", x)

/** When the voucher with [code] runs out: its stored expiry, else its first use plus its package's time. */
private fun World.voucherEnd(code: String): LocalDateTime? {
    val v = vouchers.firstOrNull { it.code == code } ?: return null
    if (v.expiresAt.isNotBlank()) return LocalDateTime.parse(v.expiresAt.replace(' ', 'T'))
    val mins = packages.firstOrNull { it.id == v.packageId }?.durationMinutes ?: return null
    return v.firstUsedAt?.let { LocalDateTime.parse(it.replace(' ', 'T')).plusMinutes(mins.toLong()) }
}

/** Totals, the series for [group] (14 days, 12 months or 5 years up to now) and the window's split by device. */
private fun World.revenue(u: World.User, group: String, device: Long?): JSONObject {
    val all = saleViews(u, device)
    val today = LocalDate.now()
    val (buckets, bucketOf) = when (group) {
        "day" -> (13 downTo 0).map { today.minusDays(it.toLong()).toString() } to { v: SaleView -> v.day.toString() }
        "month" -> (11 downTo 0).map { YearMonth.from(today).minusMonths(it.toLong()).toString() } to { v: SaleView -> YearMonth.from(v.at).toString() }
        "year" -> (4 downTo 0).map { (today.year - it).toString() } to { v: SaleView -> v.at.year.toString() }
        else -> throw ApiServer.Refused("Unknown group $group.")
    }
    val window = all.filter { bucketOf(it) in buckets }
    val byBucket = window.groupBy(bucketOf)
    val totals = JSONObject().put("today_tzs", all.filter { it.day == today }.tzs())
        .put("month_tzs", all.filter { YearMonth.from(it.at) == YearMonth.from(today) }.tzs())
        .put("year_tzs", all.filter { it.at.year == today.year }.tzs()).put("all_tzs", all.tzs())
    return ok().put("group", group).put("totals", totals)
        .put("window", JSONObject().put("revenue_tzs", window.tzs()).put("sales", window.size))
        .put("series", JSONArray().addAll(buckets) { b ->
            val in_ = byBucket[b].orEmpty()
            val cash = in_.filter { it.cash }.tzs()
            JSONObject().put("bucket", b).put("sales", in_.size).put("revenue_tzs", in_.tzs()).put("cash_tzs", cash)
                .put("gateway_tzs", in_.tzs() - cash)
        })
        .put("by_device", JSONArray().addAll(window.groupBy { it.device }.entries.sortedByDescending { it.value.tzs() }) { (d, vs) ->
            JSONObject().put("device_id", d?.id ?: JSONObject.NULL).put("device", d?.name ?: "No device").put("sales", vs.size)
                .put("revenue_tzs", vs.tzs()).put("cash_tzs", vs.filter { it.cash }.tzs()).put("customers", vs.customers())
        })
}

/** The seller-summary block (§6.2 F) over [all] the account's sales, with commission for a commissioned seller. */
private fun World.salesSummary(u: World.User, all: List<SaleView>): JSONObject {
    val today = LocalDate.now()
    val day = all.filter { it.day == today }
    val month = all.filter { YearMonth.from(it.at) == YearMonth.from(today) }
    return JSONObject()
        .put("sales", JSONObject().put("today_tzs", day.tzs()).put("today_cash_tzs", day.filter { it.cash }.tzs())
            .put("today_count", day.size).put("month_tzs", month.tzs()).put("all_tzs", all.tzs()).put("month_count", month.size))
        .apply {
            u.commissionPct?.let { pct ->
                put("commission", JSONObject().put("pct", pct).put("today_tzs", day.tzs() * pct / 100)
                    .put("month_tzs", month.tzs() * pct / 100).put("all_tzs", all.tzs() * pct / 100))
            }
        }
        .put("stock", JSONObject().apply { vouchersOf(u).groupingBy { it.status }.eachCount().forEach { (k, n) -> put(k, n) } })
}

/** The report over the last [days] days (today included), for one device or all the account's. */
private fun World.insights(u: World.User, days: Int, device: Long?): JSONObject {
    val today = LocalDate.now()
    val from = today.minusDays(days - 1L)
    val win = saleViews(u, device).filter { !it.day.isBefore(from) && !it.day.isAfter(today) }
    val perDay = win.groupBy { it.day }
    val out = ok().put("days", days)
        .put("daily", JSONArray().addAll((0 until days).map { from.plusDays(it.toLong()) }) { d ->
            val vs = perDay[d].orEmpty()
            JSONObject().put("day", d.toString()).put("purchases", vs.size).put("revenue_tzs", vs.tzs())
                .put("cash_tzs", vs.filter { it.cash }.tzs())
        })
    // The busiest two-hour window by number of sales; of equal ones, the one busiest in its first hour.
    if (win.isNotEmpty()) {
        val perHour = IntArray(24).also { h -> win.forEach { h[it.at.hour]++ } }
        val start = (0..22).maxBy { (perHour[it] + perHour[it + 1]) * 1000 + perHour[it] }
        out.put("peak_window", JSONObject().put("from_hour", start).put("to_hour", start + 2)
            .put("share_pct", (perHour[start] + perHour[start + 1]) * 100 / win.size))
    }
    out.put("top_packages", JSONArray().addAll(win.groupBy { it.pkg?.name.orEmpty() }.entries.sortedByDescending { it.value.tzs() }.take(5)) { (name, vs) ->
        JSONObject().put("name", name).put("purchases", vs.size).put("revenue_tzs", vs.tzs())
    })
    out.put("by_device", JSONArray().addAll(win.groupBy { it.device }.entries.sortedByDescending { it.value.tzs() }) { (d, vs) ->
        JSONObject().put("device", d?.name ?: "No device").put("purchases", vs.size).put("revenue_tzs", vs.tzs()).put("customers", vs.customers())
    })
    val byPhone = win.filter { it.s.msisdn.isNotBlank() }.groupBy { it.s.msisdn }
    val repeat = byPhone.count { it.value.size > 1 }
    out.put("customers", JSONObject().put("with_phone", byPhone.size).put("repeat", repeat)
        .put("repeat_pct", if (byPhone.isEmpty()) 0 else repeat * 100 / byPhone.size))
    out.put("roaming_customers", byPhone.count { (_, vs) -> vs.mapNotNull { it.device?.let { d -> d.placeId ?: -d.id } }.distinct().size > 1 })
    out.put("top_customers", JSONArray().addAll(byPhone.entries.sortedByDescending { it.value.tzs() }.take(5)) { (phone, vs) ->
        JSONObject().put("msisdn", phone).put("purchases", vs.size).put("spend_tzs", vs.tzs()).put("last_seen", vs.maxOf { it.s.paidAt })
    })
    return out.put("findings", JSONArray().addAll(findings(u, days, from, device, win).sortedByDescending { it.optDouble("impact_tzs") }) { it })
}

/** Actions the window's own figures call for: failed payments to follow up, offline devices to bring back. */
private fun World.findings(u: World.User, days: Int, from: LocalDate, device: Long?, win: List<SaleView>): List<JSONObject> {
    val out = mutableListOf<JSONObject>()
    val failed = payments.filter { visible(u, it.operatorId) && it.status in setOf("FAILED", "EXPIRED") && it.createdAt >= from.toString() }
        .filter { p -> device == null || packages.firstOrNull { it.id == p.packageId }?.deviceId == device }
    if (failed.isNotEmpty()) {
        val lost = failed.sumOf { it.amountTzs }
        val why = failed.mapNotNull { it.failReason }.groupingBy { it }.eachCount().maxByOrNull { it.value }?.key
        out += JSONObject().put("type", "FAILED_PAYMENTS")
            .put("title", "Follow up ${failed.size} failed payment${if (failed.size == 1) "" else "s"}")
            .put("because", "${tzsText(lost)} did not go through in ${days}d" + (why?.let { ", mostly: $it" } ?: ""))
            .put("impact_tzs", lost)
    }
    devicesOf(u).filter { !it.online && (device == null || it.id == device) }.forEach { d ->
        val sold = win.filter { it.device?.id == d.id }.tzs()
        out += JSONObject().put("type", "DEVICE_OFFLINE").put("title", "Bring ${d.name} back online")
            .put("because", "Offline since ${d.lastCheckin}; " + if (sold > 0) "it sold ${tzsText(sold)} in ${days}d" else "no sales in ${days}d")
            .put("impact_tzs", sold)
    }
    return out
}
