/*
 * Part of the ApiServer stand-in (see ApiServer.kt): the operator's catalogue writes (create, update, archive a
 * package) and the sales team (sellers and their management). The `packages` read lives in VoucherRequests.kt.
 */
package tz.co.thamani.hotspot.stubs

import org.json.JSONArray
import org.json.JSONObject
import java.time.LocalDate

/** Package writes and the sales team. */
fun World.sellerRequests(): Map<String, (ApiServer.Req) -> JSONObject> = mapOf(
    "create_package" to { r ->
        val op = managedOperator(r)
        val name = r.need("name").trim()
        val price = r.double("price_tzs") ?: 0.0
        val minutes = r.int("duration_minutes") ?: 0
        if (price <= 0 || minutes <= 0) throw ApiServer.Refused("Price and duration must be above 0.")
        val device = r.long("device_id")?.let { id -> ownDevice(op, id) }
        packages += World.Package(id(), op, name, price, minutes, deviceId = device,
            rateLimit = r.str("rate_limit")?.trim(), dataLimitMb = r.int("data_limit_mb") ?: 0)
        ok()
    },
    "update_package" to { r ->
        val p = managedPackage(r)
        r.str("name")?.trim()?.let { p.name = it }
        r.double("price_tzs")?.let { if (it <= 0) throw ApiServer.Refused("Price must be above 0."); p.priceTzs = it }
        r.int("duration_minutes")?.let { if (it <= 0) throw ApiServer.Refused("Duration must be above 0."); p.durationMinutes = it }
        // an empty rate_limit clears it
        if (r.fields.containsKey("rate_limit")) p.rateLimit = r.str("rate_limit")?.trim()
        r.int("data_limit_mb")?.let { p.dataLimitMb = it }
        ok()
    },
    "archive_package" to { r ->
        managedPackage(r).archived = r.bool("archived")
        ok()
    },
    "sellers" to { r ->
        val me = manager(r)
        ok().put("sellers", JSONArray().addAll(users.filter { it.isSales && visible(me, it.operatorId!!) }) { sellerRow(it) })
    },
    "create_seller" to { r ->
        val op = managedOperator(r)
        val email = r.need("email").trim()
        val phone = r.need("phone").trim()
        val password = r.need("password")
        if (password.length < 6) throw ApiServer.Refused("Password must be at least 6 characters.")
        if (users.any { it.login.equals(email, ignoreCase = true) || (it.phone.isNotEmpty() && it.phone == phone) })
            throw ApiServer.Refused("A user with this email or phone already exists.")
        val mode = salesMode(r.str("sales_mode") ?: "SELL")
        users += World.User(id(), r.need("full_name").trim(), "SALES", email, password, op,
            commissionPct = r.double("commission_pct"), phone = phone, salesMode = mode, canGenerate = mode != "SELL",
            stockLimit = r.int("stock_limit") ?: 0, deviceIds = deviceList(op, r))
        ok()
    },
    "update_seller" to { r ->
        val s = managedSeller(r)
        r.double("commission_pct")?.let { s.commissionPct = it }
        r.str("sales_mode")?.let { s.salesMode = salesMode(it); s.canGenerate = it != "SELL" }
        r.int("stock_limit")?.let { s.stockLimit = it }
        // a suspended seller's tokens answer 401 from the next call on (ApiServer checks `suspended`)
        r.str("status")?.let { s.suspended = it.equals("SUSPENDED", ignoreCase = true) }
        if (r.fields.containsKey("devices")) s.deviceIds = deviceList(s.operatorId!!, r)
        ok()
    },
    "reset_seller_password" to { r ->
        val s = managedSeller(r)
        val password = r.need("password")
        if (password.length < 6) throw ApiServer.Refused("Password must be at least 6 characters.")
        s.password = password
        ok()
    },
    "logout_seller_devices" to { r ->
        val s = managedSeller(r)
        val revoked = tokens.filterValues { it == s.id }.keys.toList()
        revoked.forEach { tokens.remove(it) }
        ok().put("sessions_revoked", revoked.size).put("message", "Signed out ${revoked.size} session(s)")
    },
)

/** The signed-in operator or admin; sellers don't manage the catalogue or the team. */
private fun manager(r: ApiServer.Req): World.User =
    r.me.also { if (it.isSales) throw ApiServer.Refused("Only the operator can do this.") }

/** The operator a new package or seller belongs to: the operator's own, or the admin's `operator_id`. */
private fun World.managedOperator(r: ApiServer.Req): Long {
    val me = manager(r)
    val op = r.long("operator_id") ?: me.operatorId ?: throw ApiServer.Refused("Missing operator_id.")
    if (!visible(me, op) || operators.none { it.id == op }) throw ApiServer.Refused("Operator not found.")
    return op
}

private fun World.managedPackage(r: ApiServer.Req): World.Package {
    val me = manager(r)
    return packages.firstOrNull { it.id == r.long("package_id") && visible(me, it.operatorId) }
        ?: throw ApiServer.Refused("Package not found.")
}

private fun World.managedSeller(r: ApiServer.Req): World.User {
    val me = manager(r)
    return users.firstOrNull { it.id == r.long("seller_id") && it.isSales && visible(me, it.operatorId!!) }
        ?: throw ApiServer.Refused("Seller not found.")
}

private fun World.ownDevice(op: Long, id: Long): Long =
    devices.firstOrNull { it.id == id && it.operatorId == op }?.id ?: throw ApiServer.Refused("Device not found.")

/** The `devices` array of a seller write: each must be one of the operator's devices; empty = all devices. */
private fun World.deviceList(op: Long, r: ApiServer.Req): List<Long> {
    val a = r.fields["devices"] as? JSONArray ?: return emptyList()
    return (0 until a.length()).map { ownDevice(op, a.getLong(it)) }
}

private fun salesMode(m: String): String =
    m.uppercase().takeIf { it in setOf("SELL", "GENERATE", "BOTH") } ?: throw ApiServer.Refused("Unknown selling mode: $m")

/** One row of `q=sellers`, its figures computed from the seller's stored sales and vouchers. */
private fun World.sellerRow(s: World.User): JSONObject {
    val sold = sales.filter { it.sellerId == s.id }
    val month = LocalDate.now().toString().take(7)
    val all = sold.sumOf { it.amountTzs }
    return JSONObject().put("id", s.id).put("name", s.name).put("phone", s.phone).put("login", s.login)
        .put("commission_pct", s.commissionPct ?: JSONObject.NULL)
        .put("status", if (s.suspended) "SUSPENDED" else "ACTIVE")
        .put("sold_count", sold.size)
        .put("month_tzs", sold.filter { it.paidAt.startsWith(month) }.sumOf { it.amountTzs })
        .put("all_tzs", all)
        .put("commission_owed_tzs", all * (s.commissionPct ?: 0.0) / 100)
        .put("sales_mode", s.salesMode).put("stock_limit", s.stockLimit)
        .put("stock_held", vouchers.count { it.createdBy == s.id && it.status == "UNUSED" })
}
