/*
 * Part of the ApiServer stand-in: what the operator's account holds beyond selling (q=billing, pay_invoice,
 * q=invoice_status, q=customer, resend_sms, q=pending, payment-status.php, q=sms_balance, q=events, q=sites,
 * q=operators). The payment service is not rebuilt: an invoice prompt or a customer's payment stays PENDING until
 * a test's own call ([markInvoicePaid], [markCustomerPaymentPaid]) pays it; SMS go to [World.smsOut] and count
 * against the platform's credits. Every read is computed from the World's state.
 */
package tz.co.thamani.hotspot.stubs

import org.json.JSONArray
import org.json.JSONObject
import java.text.DecimalFormat
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.YearMonth
import java.time.ZoneId

/** How the platform bills an operator: POSTPAID (fee + commission, after the month), PREPAID or FREE. */
data class BillingTerms(var mode: String = "POSTPAID", var deviceFeeTzs: Double = 10_000.0, var commissionPct: Double = 5.0,
    var graceDays: Int = 7)

/** An invoice the platform issued to an operator; paid once [paidAt] is set. */
data class PlatformInvoice(
    val id: Long, val operatorId: Long, val invoiceNo: String, val period: String, val kind: String,
    val dueDate: LocalDate, val totalTzs: Double, var paidAt: String? = null,
) {
    val paid get() = paidAt != null
    val overdue get() = !paid && dueDate.isBefore(LocalDate.now())
}

/** A mobile-money prompt for an invoice; PENDING until [markInvoicePaid]. */
data class InvoicePayment(val orderId: String, val invoiceId: Long, val msisdn: String, val amountTzs: Double,
    var status: String = "PENDING")

/** What a router reported its customers reaching: an app or site seen at a device, with its traffic. */
data class SiteHit(val deviceId: Long, val at: String, val domain: String, val app: String, val category: String,
    val bytes: Long, val sightings: Long, val source: String = "dns")

/** Billing terms, invoices, usage reports and the links of the seeded payments to their vouchers (called from [World.seed]). */
fun World.seedAccounts() {
    billingTerms[1] = BillingTerms()
    billingTerms[2] = BillingTerms("PREPAID", 15_000.0, 0.0, 5)
    val today = LocalDate.now()
    val m = YearMonth.now()
    invoices += PlatformInvoice(id(), 1, "INV-${m.minusMonths(2)}-001", m.minusMonths(2).toString(), "MONTHLY",
        today.minusDays(33), 20_000.0, World.stamp(today.minusDays(35).atTime(10, 0)))
    invoices += PlatformInvoice(id(), 1, "INV-${m.minusMonths(1)}-001", m.minusMonths(1).toString(), "MONTHLY",
        today.minusDays(3), 23_450.0)
    invoices += PlatformInvoice(id(), 2, "INV-$m-002", m.toString(), "PREPAID", today.plusDays(4), 15_000.0)
    payments.filter { it.status == "SUCCESS" }.forEach { p ->
        sales.firstOrNull { it.operatorId == p.operatorId && it.msisdn == p.msisdn && it.paidAt == p.createdAt && it.amountTzs == p.amountTzs }
            ?.let { paidVouchers[p.orderId] = it.voucherId }
    }
    val now = LocalDateTime.now()
    listOf(
        SiteHit(101, World.stamp(now.minusDays(1)), "whatsapp.net", "WhatsApp", "messaging", 120_000_000, 340),
        SiteHit(101, World.stamp(now.minusDays(2)), "youtube.com", "YouTube", "video", 850_000_000, 120),
        SiteHit(101, World.stamp(now.minusDays(5)), "instagram.com", "Instagram", "social", 300_000_000, 200),
        SiteHit(101, World.stamp(now.minusDays(20)), "tiktok.com", "TikTok", "video", 600_000_000, 150),
        SiteHit(101, World.stamp(now.minusDays(60)), "facebook.com", "Facebook", "social", 200_000_000, 90),
    ).forEach { siteHits += it }
}

/** The platform suspends an operator for its overdue invoice (what the platform does on its own; tests call it). */
fun World.suspendForUnpaid(operatorId: Long) = synchronized(this) {
    val inv = invoices.first { it.operatorId == operatorId && it.overdue }
    users.filter { it.operatorId == operatorId }.forEach {
        it.serviceBlocked = true; it.blockedReason = "BILLING"
        it.blockedMessage = "Invoice ${inv.invoiceNo} is overdue. Pay it to restore service."
    }
}

/** The payment network's answer for an invoice prompt: the invoice is paid, and a billing suspension lifts once none is overdue. */
fun World.markInvoicePaid(orderId: String) = synchronized(this) {
    val pay = invoicePayments.first { it.orderId == orderId }
    pay.status = "PAID"
    val inv = invoices.first { it.id == pay.invoiceId }
    inv.paidAt = World.now()
    if (invoices.none { it.operatorId == inv.operatorId && it.overdue })
        users.filter { it.operatorId == inv.operatorId && it.blockedReason == "BILLING" }.forEach {
            it.serviceBlocked = false; it.blockedReason = null; it.blockedMessage = null
        }
}

/** The payment network's answer for a customer's portal payment: paid, so its voucher is granted and sold. */
fun World.markCustomerPaymentPaid(orderId: String) = synchronized(this) {
    val p = payments.first { it.orderId == orderId }
    val pkg = packages.first { it.id == p.packageId }
    val device = pkg.deviceId ?: devices.firstOrNull { it.operatorId == p.operatorId }?.id
    var code: String
    do code = "V%05d".format((10000..99999).random()) while (vouchers.any { it.code == code })
    val v = World.Voucher(id(), code, p.operatorId, pkg.id, device, soldTo = p.msisdn).also { vouchers += it }
    sales += World.Sale(id(), p.operatorId, v.id, null, p.amountTzs, "MPESA", p.msisdn, World.now())
    p.status = "SUCCESS"
    paidVouchers[orderId] = v.id
}

/** SMS credits the platform has left: those bought less every SMS sent. */
fun World.smsLeft() = smsCredits - smsOut.size

fun World.accountRequests(): Map<String, (ApiServer.Req) -> JSONObject> = mapOf(
    "billing" to { r ->
        val op = billedOperator(r)
        val t = billingTerms.getOrPut(op) { BillingTerms() }
        val month = YearMonth.now()
        val fees = t.deviceFeeTzs * devices.count { it.operatorId == op }
        val collected = sales.filter { it.operatorId == op && it.gateway != "CASH" && it.paidAt.startsWith(month.toString()) }
            .sumOf { it.amountTzs }
        val total = when (t.mode) { "FREE" -> 0.0; "PREPAID" -> fees; else -> fees + collected * t.commissionPct / 100 }
        val due = when (t.mode) { "FREE" -> null; "PREPAID" -> month.atDay(1); else -> month.plusMonths(1).atDay(1) }
            ?.plusDays(t.graceDays.toLong())
        val own = invoices.filter { it.operatorId == op }.sortedByDescending { it.period }
        ok().put("billing_mode", t.mode).put("device_fee_tzs", t.deviceFeeTzs).put("commission_pct", t.commissionPct)
            .put("grace_days", t.graceDays).put("service_blocked", r.me.serviceBlocked).put("blocked_message", r.me.blockedMessage ?: "")
            .put("this_month", JSONObject().put("total", total).put("due_date", due?.toString() ?: ""))
            .put("unpaid_total_tzs", own.filter { !it.paid }.sumOf { it.totalTzs })
            .put("invoices", JSONArray().addAll(own) { i ->
                JSONObject().put("id", i.id).put("invoice_no", i.invoiceNo).put("period", i.period).put("kind", i.kind)
                    .put("due_date", i.dueDate.toString()).put("status", if (i.paid) "PAID" else "UNPAID")
                    .put("overdue", i.overdue).put("total_tzs", i.totalTzs).put("paid_at", i.paidAt ?: "")
            })
    },
    "pay_invoice" to { r ->
        val op = billedOperator(r)
        val inv = invoices.firstOrNull { it.id == r.long("invoice_id") && it.operatorId == op }
            ?: throw ApiServer.Refused("No such invoice.")
        if (inv.paid) throw ApiServer.Refused("Invoice ${inv.invoiceNo} is already paid.")
        val phone = r.str("phone")?.let { tzMsisdn(it) } ?: r.me.phone
        val p = InvoicePayment("INV-PAY-${id()}", inv.id, phone, inv.totalTzs).also { invoicePayments += it }
        ok().put("order_id", p.orderId).put("gateway", "MPESA").put("msisdn", p.msisdn).put("amount_tzs", p.amountTzs)
            .put("invoice_no", inv.invoiceNo)
    },
    "invoice_status" to { r ->
        val op = billedOperator(r)
        val p = invoicePayments.firstOrNull { it.orderId == r.need("order") && invoices.first { i -> i.id == it.invoiceId }.operatorId == op }
            ?: throw ApiServer.Refused("No such payment.")
        ok().put("status", p.status).put("paid", p.status == "PAID")
    },
    "customer" to { r ->
        val phone = tzMsisdn(r.need("msisdn"))
        val history = purchasesSeenBy(r.me).filter { it.msisdn == phone }.sortedByDescending { it.at }
        if (history.isEmpty()) throw ApiServer.Refused("No purchases found for $phone.")
        val paid = history.filter { it.status == "SUCCESS" }
        ok().put("msisdn", phone).put("purchases", paid.size).put("total_spent_tzs", paid.sumOf { it.amountTzs })
            .put("history", JSONArray().addAll(history) { p ->
                JSONObject().put("order_id", p.orderId).put("amount_tzs", p.amountTzs).put("gateway", p.gateway)
                    .put("status", p.status).put("created_at", p.at).put("package", packages.first { it.id == p.packageId }.name)
                    .put("device", p.voucher?.deviceId?.let { d -> devices.first { it.id == d }.name } ?: "")
                    .put("code", p.voucher?.code ?: "").put("voucher_status", p.voucher?.status ?: "")
            })
    },
    "resend_sms" to { r ->
        val p = purchasesSeenBy(r.me).firstOrNull { it.orderId == r.need("order_id") }
            ?: throw ApiServer.Refused("No such order.")
        val v = p.voucher
        if (p.status != "SUCCESS" || v == null) throw ApiServer.Refused("This order has no voucher to resend.")
        if (!smsEnabled) throw ApiServer.Refused("SMS is disabled for this platform.")
        if (smsLeft() <= 0) throw ApiServer.Refused("No SMS credits left.")
        smsOut += (r.str("msisdn")?.let { tzMsisdn(it) } ?: p.msisdn) to
            "WiFi voucher ${v.code} · log in at http://login.wifi/login?username=${v.code}"
        ok()
    },
    "pending" to { r ->
        if (r.me.isSales) throw ApiServer.Refused("Only the operator can rescue payments.")
        val since = World.stamp(LocalDateTime.now().minusHours(48))
        val list = payments.filter { it.status == "PENDING" && it.createdAt >= since && visible(r.me, it.operatorId) }
            .sortedByDescending { it.createdAt }
        ok().put("pending", JSONArray().addAll(list) { p ->
            JSONObject().put("order_id", p.orderId).put("amount_tzs", p.amountTzs).put("gateway", "MPESA")
                .put("msisdn", p.msisdn).put("created_at", p.createdAt).put("package", packages.first { it.id == p.packageId }.name)
        })
    },
    "payment_status" to { r ->
        val p = payments.firstOrNull { it.orderId == r.need("order") } ?: throw ApiServer.Refused("Unknown order.")
        if (p.status != "SUCCESS") throw ApiServer.Refused("Not paid yet (${p.status}).")
        val v = paidVouchers[p.orderId]?.let { id -> vouchers.firstOrNull { it.id == id } }
        ok().put("paid", true).put("status", p.status).apply { v?.let { put("code", it.code) } }
    },
    "sms_balance" to { r ->
        if (!r.me.isAdmin) throw ApiServer.Refused("Only the platform admin can see the SMS balance.")
        ok().put("enabled", smsEnabled)
            .put("balance", JSONObject().put("available", smsLeft()).put("display", DecimalFormat("#,##0").format(smsLeft())))
    },
    "events" to { r ->
        val u = r.me
        val zone = ZoneId.systemDefault()
        val since = r.long("since")?.let { World.stamp(LocalDateTime.ofInstant(Instant.ofEpochSecond(it), zone)) }
        val from = since ?: World.stamp(LocalDateTime.now().minusHours(24))
        fun name(id: Long?) = id?.let { i -> users.firstOrNull { it.id == i }?.name }
        fun pkg(id: Long) = packages.first { it.id == id }.name
        fun dev(id: Long?) = id?.let { d -> devices.firstOrNull { it.id == d }?.name }.orEmpty()
        val vs = vouchersOf(u)
        ok().put("now", Instant.now().epochSecond)
            .put("sales", JSONArray().addAll(salesOf(u).filter { it.paidAt > from }) { s ->
                val v = vouchers.first { it.id == s.voucherId }
                JSONObject().put("code", v.code).put("at", s.paidAt).put("package", pkg(v.packageId)).put("device", dev(v.deviceId))
                    .put("seller", name(s.sellerId) ?: s.gateway)
            })
            .put("activations", JSONArray().addAll(vs.filter { (it.firstUsedAt ?: "") > from }) { v ->
                JSONObject().put("code", v.code).put("at", v.firstUsedAt).put("package", pkg(v.packageId)).put("device", dev(v.deviceId))
                    .put("seller", name(v.soldBy).orEmpty())
            })
            .put("stock_generated", JSONArray().addAll(vs.filter { it.createdAt > from }
                .groupBy { Triple(it.createdBy, it.packageId, it.createdAt.take(16)) }.values) { batch ->
                val v = batch.first()
                JSONObject().put("seller", name(v.createdBy) ?: operator(v.operatorId).name).put("package", pkg(v.packageId))
                    .put("count", batch.size).put("at", batch.maxOf { it.createdAt })
            })
            .put("device_status", JSONArray().addAll(devicesOf(u).filter { since == null || it.lastCheckin > since }) { d ->
                JSONObject().put("id", d.id).put("name", d.name).put("online", d.online).put("last_checkin", d.lastCheckin)
            })
    },
    "sites" to { r ->
        val u = r.me
        if (u.isSales) throw ApiServer.Refused("Only the operator can see usage.")
        val days = r.int("days") ?: 30
        val from = World.stamp(LocalDateTime.now().minusDays(days.toLong()))
        val devs = devicesOf(u).filter { d -> r.long("device")?.let { it == d.id } ?: true }
        val hits = siteHits.filter { h -> h.at >= from && devs.any { it.id == h.deviceId } }
        fun source(d: World.Device) = hits.firstOrNull { it.deviceId == d.id }?.source
            ?: d.capabilities["site_usage"]?.toString() ?: "none"
        val sightings = hits.sumOf { it.sightings }
        val bytes = hits.sumOf { it.bytes }
        fun pct(x: Long, of: Long) = if (of > 0) x * 100.0 / of else 0.0
        ok().put("days", days).put("total_sightings", sightings).put("total_app_bytes", bytes)
            .put("devices_reporting", devs.count { source(it) != "none" })
            .put("clients_online_now", online.count { s -> devs.any { it.id == s.deviceId } })
            .put("note", if (hits.isEmpty()) "No application data in the last $days days: none of your devices reported what its customers use." else "")
            .put("sources", JSONArray().addAll(hits.groupBy { it.source }.entries) { (src, hs) ->
                val ds = devs.filter { d -> hs.any { it.deviceId == d.id } }
                JSONObject().put("type", src).put("unit", if (src == "appflow") "bytes" else "sightings").put("devices", ds.size)
                    .put("vendor", ds.map { it.type }.distinct().joinToString("/"))
            })
            .put("devices", JSONArray().addAll(devs) { d ->
                val hs = hits.filter { it.deviceId == d.id }
                val live = online.filter { it.deviceId == d.id }
                JSONObject().put("device", d.name).put("device_type", d.type).put("source", source(d))
                    .put("sightings", hs.sumOf { it.sightings }).put("session_bytes", hs.sumOf { it.bytes })
                    .put("clients_now", live.size).put("live_session_bytes", live.sumOf { it.upBytes + it.downBytes })
                    .put("note", if (source(d) == "none") "This device reports no usage." else "")
            })
            .put("categories", JSONArray().addAll(hits.groupBy { it.category }.entries.sortedByDescending { e -> e.value.sumOf { it.sightings } }) { (c, hs) ->
                JSONObject().put("key", c).put("label", c.replaceFirstChar { it.uppercase() })
                    .put("sightings", hs.sumOf { it.sightings }).put("share_pct", pct(hs.sumOf { it.sightings }, sightings))
                    .put("bytes", JSONObject().put("total", hs.sumOf { it.bytes })).put("bytes_share_pct", pct(hs.sumOf { it.bytes }, bytes))
            })
            .put("top_apps", JSONArray().addAll(hits.groupBy { it.app }.entries.sortedByDescending { e -> e.value.sumOf { it.bytes } }) { (a, hs) ->
                JSONObject().put("app", a).put("category", hs.first().category).put("vendor_group", a)
                    .put("total_bytes", hs.sumOf { it.bytes }).put("share_pct", pct(hs.sumOf { it.bytes }, bytes))
            })
            .put("top_domains", JSONArray().addAll(hits.groupBy { it.domain }.entries.sortedByDescending { e -> e.value.sumOf { it.sightings } }) { (dom, hs) ->
                JSONObject().put("domain", dom).put("sightings", hs.sumOf { it.sightings }).put("category", hs.first().category)
            })
    },
    "operators" to { r ->
        if (!r.me.isAdmin) throw ApiServer.Refused("Only the platform admin can list operators.")
        ok().put("operators", JSONArray().addAll(operators) { o ->
            val status = when {
                o.paidUntil.isBefore(LocalDate.now()) -> "EXPIRED"
                users.any { it.operatorId == o.id && it.serviceBlocked } -> "SUSPENDED"
                else -> "ACTIVE"
            }
            JSONObject().put("id", o.id).put("name", o.name).put("status", status)
                .put("devices", devices.count { it.operatorId == o.id })
                .put("lifetime_tzs", sales.filter { it.operatorId == o.id }.sumOf { it.amountTzs })
        })
    },
)

/** The operator whose platform bill the account sees: its own; sellers and the platform admin have none. */
private fun World.billedOperator(r: ApiServer.Req): Long {
    if (r.me.isSales) throw ApiServer.Refused("Only the operator can see billing.")
    return r.me.operatorId ?: throw ApiServer.Refused("Billing is kept per operator.")
}

/** A row of a customer's history: a portal payment, or a sale recorded in the app (order id SALE-<id>). */
private class Purchase(val orderId: String, val operatorId: Long, val sellerId: Long?, val msisdn: String, val amountTzs: Double,
    val gateway: String, val status: String, val at: String, val packageId: Long, val voucher: World.Voucher?)

/**
 * The purchases the account may look up: its operator's; a seller only its own sales. A sale that a portal payment
 * made is that payment's row.
 */
private fun World.purchasesSeenBy(u: World.User): List<Purchase> {
    val byPortal = paidVouchers.values.toSet()
    val sold = sales.filter { it.voucherId !in byPortal }.map { s ->
        val v = vouchers.first { it.id == s.voucherId }
        Purchase("SALE-${s.id}", s.operatorId, s.sellerId, s.msisdn, s.amountTzs, s.gateway, "SUCCESS", s.paidAt, v.packageId, v)
    }
    val paid = payments.map { p ->
        val v = paidVouchers[p.orderId]?.let { id -> vouchers.firstOrNull { it.id == id } }
        Purchase(p.orderId, p.operatorId, v?.soldBy, p.msisdn, p.amountTzs, "MPESA", p.status, p.createdAt, p.packageId, v)
    }
    return (sold + paid).filter { visible(u, it.operatorId) && (!u.isSales || it.sellerId == u.id) }
}

/** A Tanzanian number as 2557XXXXXXXX, from 07XX…, 2557XX… or +255 7XX…. */
private fun tzMsisdn(raw: String): String {
    val d = raw.filter(Char::isDigit).let { if (it.startsWith("0") && it.length == 10) "255" + it.drop(1) else it }
    if (!(d.startsWith("255") && d.length == 12)) throw ApiServer.Refused("Invalid phone number: $raw.")
    return d
}
