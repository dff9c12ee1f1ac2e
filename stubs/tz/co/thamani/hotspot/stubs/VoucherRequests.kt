/*
 * Part of the ApiServer stand-in for the operator platform's mobile API: the Home summary, the packages the
 * Sell and Generate sheets offer, selling and generating codes, the voucher list, and blocking. Everything is
 * read from and written to the World's state.
 */
package tz.co.thamani.hotspot.stubs

import org.json.JSONArray
import org.json.JSONObject
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.temporal.ChronoUnit
import kotlin.random.Random

fun World.voucherRequests(): Map<String, (ApiServer.Req) -> JSONObject> = mapOf(
    "summary" to { r -> if (r.me.isSales) sellerSummary(r.me) else opsSummary(r.me) },
    "packages" to { r ->
        val status = r.str("status")?.lowercase()
        val list = packagesOf(r.me).filter {
            when (status) { "all" -> true; "archived" -> it.archived; else -> !it.archived }
        }.filter { p -> !r.me.isSales || r.me.deviceIds.isEmpty() || p.deviceId == null || p.deviceId in r.me.deviceIds }
        ok().put("packages", JSONArray().addAll(list) { p ->
            JSONObject().put("id", p.id).put("name", p.name).put("price_tzs", p.priceTzs)
                .put("duration_minutes", p.durationMinutes)
                .apply { p.deviceId?.let { d -> put("device_id", d).put("device", devices.first { it.id == d }.name) } }
                .put("unused_count", vouchersOf(r.me).count { it.packageId == p.id && it.unsold() && !it.isDemo })
                .put("archived", p.archived).put("rate_limit", p.rateLimit ?: "").put("data_limit_mb", p.dataLimitMb)
        })
    },
    "sell" to { r ->
        val u = r.me
        if (u.serviceBlocked) throw ApiServer.Refused(u.blockedMessage ?: "Service suspended: nothing can be sold.")
        if (u.salesMode == "GENERATE") throw ApiServer.Refused("This account can't sell vouchers.")
        if (floatBlocked(u)) throw ApiServer.Refused("Float limit reached: hand over the cash you hold before selling more.")
        val p = sellablePackage(u, r.need("package_id").toLong())
        val deviceId = r.long("device_id") ?: p.deviceId
        if (u.isSales && deviceId != null && u.deviceIds.isNotEmpty() && deviceId !in u.deviceIds)
            throw ApiServer.Refused("This device isn't assigned to you.")
        val phone = r.str("msisdn")?.let { msisdn(it) }
        // An unsold code of the package: the seller's own stock first, then the operator's pool; a fresh one if none
        val pool = vouchers.filter {
            it.operatorId == p.operatorId && it.packageId == p.id && it.unsold() && !it.isDemo &&
                (deviceId == null || it.deviceId == null || it.deviceId == deviceId)
        }
        val v = pool.firstOrNull { it.createdBy == u.id } ?: pool.firstOrNull { c -> users.none { it.id == c.createdBy && it.isSales } }
            ?: World.Voucher(id(), newCode(), p.operatorId, p.id, deviceId, createdBy = u.id).also { vouchers += it }
        v.soldBy = u.id
        v.soldTo = phone
        if (v.deviceId == null) v.deviceId = deviceId
        sales += World.Sale(id(), p.operatorId, v.id, u.id, p.priceTzs, "CASH", phone ?: "", World.now())
        val url = "http://login.wifi/login?username=${v.code}"
        val share = "WiFi voucher ${v.code} · ${p.name} · log in at $url"
        val sms = phone != null && r.bool("send_sms")
        if (sms) smsOut += phone!! to share
        ok().put("code", v.code).put("msisdn", phone ?: "").put("login_url", url).put("share_text", share)
            .put("sms_requested", sms).put("sms_sent", sms).put("package", packageJson(p))
            .apply { v.deviceId?.let { d -> put("device", JSONObject().put("name", devices.first { it.id == d }.name)) } }
            .put("total_value_tzs", p.priceTzs)
    },
    "link_customer" to { r ->
        val code = r.need("code").trim()
        val v = vouchersOf(r.me).firstOrNull { it.code.equals(code, ignoreCase = true) && it.soldBy != null }
            ?: throw ApiServer.Refused("No sold voucher with code $code.")
        val phone = msisdn(r.need("msisdn"))
        v.soldTo = phone
        sales.replaceAll { if (it.voucherId == v.id) it.copy(msisdn = phone) else it }
        if (r.bool("send_sms")) smsOut += phone to "WiFi voucher ${v.code} · log in at http://login.wifi/login?username=${v.code}"
        ok()
    },
    "generate" to { r ->
        val u = r.me
        if (u.serviceBlocked) throw ApiServer.Refused(u.blockedMessage ?: "Service suspended: no codes can be made.")
        if (!u.canGenerate) throw ApiServer.Refused("This account can't generate vouchers.")
        val p = sellablePackage(u, r.need("package_id").toLong())
        val qty = r.int("qty") ?: 0
        if (qty !in 1..500) throw ApiServer.Refused("Quantity must be between 1 and 500.")
        val demo = r.bool("is_demo")
        if (demo && !u.canDemo) throw ApiServer.Refused("Demo codes aren't enabled for this account.")
        val deviceId = r.long("device_id") ?: p.deviceId
        val held = vouchers.count { it.createdBy == u.id && it.unsold() }
        val room = if (u.stockLimit > 0) u.stockLimit - held else qty
        if (room <= 0) throw ApiServer.Refused("Stock limit reached: you hold $held/${u.stockLimit} unsold codes. Sell some first.")
        val made = List(minOf(qty, room)) {
            World.Voucher(id(), newCode(), p.operatorId, p.id, deviceId, createdBy = u.id, isDemo = demo).also { vouchers += it }
        }
        ok().put("generated", made.size).put("requested", qty).put("codes", JSONArray(made.map { it.code }))
            .put("package", packageJson(p))
            .apply { deviceId?.let { d -> put("device", JSONObject().put("name", devices.first { it.id == d }.name)) } }
            .put("total_value_tzs", if (demo) 0.0 else made.size * p.priceTzs).put("is_demo", demo)
            .apply { if (made.size < qty) put("note", "Capped by your stock limit: ${made.size} of $qty made.") }
    },
    "vouchers" to { r ->
        val u = r.me
        val mine = vouchersOf(u)
        val search = r.str("search")?.trim()?.lowercase()
        val rows = mine.asSequence()
            .filter { v -> r.str("status")?.let { v.status.equals(it, ignoreCase = true) } ?: true }
            .filter { v -> r.long("device")?.let { v.deviceId == it } ?: true }
            .filter { v -> r.long("package")?.let { v.packageId == it } ?: true }
            .filter { v ->
                search == null || listOf(v.code, v.soldTo.orEmpty(), pkg(v).name, v.status, "ORD-${v.id}")
                    .any { it.lowercase().contains(search) }
            }
            .sortedByDescending { it.id }.take(r.int("limit") ?: 200).toList()
        val groups = packagesOf(u).filter { p -> !p.archived || mine.any { it.packageId == p.id } }
        ok().put("by_package", JSONArray().addAll(groups) { p ->
            val vs = mine.filter { it.packageId == p.id }
            val unused = vs.count { it.unsold() }
            JSONObject().put("package_id", p.id).put("package", p.name).put("price_tzs", p.priceTzs)
                .put("total", vs.size).put("unused", unused).put("active", vs.count { it.status == "ACTIVE" })
                .put("expired", vs.count { it.status == "EXPIRED" }).put("blocked", vs.count { it.status == "BLOCKED" })
                .put("unused_value_tzs", vs.count { it.unsold() && !it.isDemo } * p.priceTzs)
        }).put("vouchers", JSONArray().addAll(rows) { v -> voucherJson(u, v) })
    },
    "block" to { r ->
        val v = voucherFor(r)
        when (v.status) {
            "BLOCKED" -> throw ApiServer.Refused("Voucher ${v.code} is already blocked.")
            "EXPIRED" -> throw ApiServer.Refused("Voucher ${v.code} has expired; there is nothing to block.")
        }
        v.status = "BLOCKED"
        ok()
    },
    "unblock" to { r ->
        val v = voucherFor(r)
        if (v.status != "BLOCKED") throw ApiServer.Refused("Voucher ${v.code} isn't blocked.")
        // Back to what its use makes it: unused, in use, or run out
        v.status = when (val end = endOf(v)) { null -> "UNUSED"; else -> if (end.isAfter(LocalDateTime.now())) "ACTIVE" else "EXPIRED" }
        ok()
    },
)

/** Unused and not yet handed to a buyer: stock still to sell. */
private fun World.Voucher.unsold() = status == "UNUSED" && soldBy == null && soldTo == null

private fun World.pkg(v: World.Voucher) = packages.first { it.id == v.packageId }

private fun World.sellablePackage(u: World.User, id: Long) =
    packagesOf(u).firstOrNull { it.id == id && !it.archived } ?: throw ApiServer.Refused("That package isn't on sale.")

private fun packageJson(p: World.Package) = JSONObject().put("name", p.name).put("price_tzs", p.priceTzs)
    .put("duration_minutes", p.durationMinutes)

/** A Tanzanian number in the 255… form; anything that isn't one is refused. */
private fun msisdn(raw: String): String {
    val d = raw.filter(Char::isDigit).let { if (it.startsWith("0") && it.length == 10) "255" + it.drop(1) else it }
    if (!(d.startsWith("255") && d.length == 12)) throw ApiServer.Refused("Invalid phone number: $raw.")
    return d
}

private fun World.newCode(): String {
    val alphabet = "ABCDEFGHJKMNPQRSTUVWXYZ23456789"
    while (true) {
        val c = (1..6).map { alphabet[Random.nextInt(alphabet.length)] }.joinToString("")
        if (vouchers.none { it.code == c }) return c
    }
}

private fun World.endOf(v: World.Voucher): LocalDateTime? = v.firstUsedAt?.let {
    LocalDateTime.parse(it.replace(' ', 'T')).plusMinutes(pkg(v).durationMinutes.toLong())
}

private fun World.voucherFor(r: ApiServer.Req): World.Voucher {
    if (r.me.isSales) throw ApiServer.Refused("Blocking is portal-only for sellers.")
    val id = r.need("voucher_id").toLong()
    return vouchersOf(r.me).firstOrNull { it.id == id } ?: throw ApiServer.Refused("Unknown voucher.")
}

private fun World.userName(id: Long?) = id?.let { i -> users.firstOrNull { it.id == i }?.name }.orEmpty()

private fun World.voucherJson(u: World.User, v: World.Voucher): JSONObject {
    val p = pkg(v)
    val end = endOf(v)
    return JSONObject().put("id", v.id).put("code", v.code).put("status", v.status).put("package", p.name)
        .put("package_id", p.id).put("price_tzs", p.priceTzs)
        .put("device", v.deviceId?.let { d -> devices.first { it.id == d }.name }.orEmpty())
        .put("seller", userName(v.soldBy ?: v.createdBy)).put("created_by", userName(v.createdBy))
        .put("mine", v.createdBy == u.id || v.soldBy == u.id).put("is_demo", v.isDemo).put("sold_to", v.soldTo.orEmpty())
        .put("created_at", v.createdAt).put("first_used_at", v.firstUsedAt.orEmpty())
        .put("expires_at", v.expiresAt.ifBlank { end?.let { World.stamp(it) }.orEmpty() })
        .apply {
            if (v.status == "ACTIVE" && end != null)
                put("minutes_left", ChronoUnit.MINUTES.between(LocalDateTime.now(), end).coerceAtLeast(0))
        }
}

private fun World.opsSummary(u: World.User): JSONObject {
    val today = LocalDate.now().toString()
    val sold = salesOf(u)
    val month = sold.filter { it.paidAt.startsWith(today.take(7)) }
    val vs = vouchersOf(u)
    val devs = devicesOf(u)
    return ok()
        .put("collections", JSONObject()
            .put("today_tzs", sold.filter { it.paidAt.startsWith(today) }.sumOf { it.amountTzs })
            .put("month_tzs", month.sumOf { it.amountTzs })
            .put("month_cash_tzs", month.filter { it.gateway == "CASH" }.sumOf { it.amountTzs })
            .put("pending", payments.count { visible(u, it.operatorId) && it.status == "PENDING" }))
        .put("vouchers", statusCounts(vs))
        .put("activated_today", vs.count { it.firstUsedAt?.startsWith(today) == true })
        .put("devices", JSONObject().put("online", devs.count { it.online }).put("total", devs.size))
}

private fun World.sellerSummary(u: World.User): JSONObject {
    val today = LocalDate.now().toString()
    val sold = salesOf(u)
    val day = sold.filter { it.paidAt.startsWith(today) }
    val month = sold.filter { it.paidAt.startsWith(today.take(7)) }
    fun cut(l: List<World.Sale>) = l.sumOf { it.amountTzs } * (u.commissionPct ?: 0.0) / 100.0
    return ok()
        .put("sales", JSONObject().put("today_tzs", day.sumOf { it.amountTzs })
            .put("today_cash_tzs", day.filter { it.gateway == "CASH" }.sumOf { it.amountTzs }).put("today_count", day.size)
            .put("month_tzs", month.sumOf { it.amountTzs }).put("month_count", month.size)
            .put("all_tzs", sold.sumOf { it.amountTzs }))
        .apply {
            u.commissionPct?.let {
                put("commission", JSONObject().put("pct", it).put("today_tzs", cut(day))
                    .put("month_tzs", cut(month)).put("all_tzs", cut(sold)))
            }
        }
        .put("stock", statusCounts(vouchersOf(u)))
}

private fun statusCounts(vs: List<World.Voucher>) = JSONObject().apply {
    listOf("UNUSED", "ACTIVE", "EXPIRED", "BLOCKED").forEach { s -> put(s, vs.count { it.status == s }) }
}
