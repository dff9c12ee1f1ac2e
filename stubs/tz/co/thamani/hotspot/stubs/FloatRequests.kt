/*
 * Float: the cash an agent (SALES account) holds for its operator, and its settlement (part of the ApiServer
 * stand-in). An agent's ledger: cash sales less its commission, less what it settled (a mobile-money prompt once
 * paid, or cash the operator recorded) and what the operator wrote off. Past its own limit, or the team limit
 * when its own is 0, an agent is blocked from selling until it pays back under it. The mobile-money prompt is a
 * payment network that can't be had: it stays PENDING until a test's own call ([markSettlementPaid]) pays it.
 */

package tz.co.thamani.hotspot.stubs

import org.json.JSONArray
import org.json.JSONObject

/** One entry against an agent's float: a settlement (MPESA prompt or CASH hand-over) or a WRITEOFF. */
data class FloatEntry(
    val id: Long, val sellerId: Long, val kind: String, val amountTzs: Double, var status: String,
    val orderId: String, val phone: String? = null, val note: String? = null, val recordedBy: String? = null,
    val at: String = World.now(),
)

/** What an agent holds now, computed from its sales and its float entries. */
class FloatLedger(
    val sold: Double, val commissionPct: Double, val commission: Double, val settled: Double, val writtenOff: Double,
    val balance: Double, val limit: Double, val blocked: Boolean, val cleared: Double,
) {
    val owed get() = sold - commission
    val headroom get() = if (limit > 0) limit - balance else 0.0
    val toUnblock get() = if (blocked) balance - limit else 0.0
}

/** The limit an agent's balance is held to: its own, or the team's when its own is 0 (0 = no limit). */
fun World.floatLimit(u: World.User): Double =
    u.floatLimitTzs.takeIf { it > 0 } ?: u.operatorId?.let { operator(it).teamFloatLimitTzs } ?: 0.0

fun World.ledger(u: World.User): FloatLedger {
    val pct = u.commissionPct ?: 0.0
    val limit = floatLimit(u)
    val cash = sales.filter { it.sellerId == u.id && it.gateway == "CASH" }
    val done = floatLedger.filter { it.sellerId == u.id && it.status == "CONFIRMED" }
    // Walk the events in the order they happened (ids are issued in order): a block starts when the balance
    // passes the limit, and what is paid while blocked counts toward reopening.
    var balance = 0.0; var blocked = false; var cleared = 0.0
    (cash.map { it.id to it.amountTzs * (1 - pct / 100) } + done.map { it.id to -it.amountTzs }).sortedBy { it.first }
        .forEach { (id, delta) ->
            balance += delta
            if (blocked && delta < 0 && done.first { it.id == id }.kind != "WRITEOFF") cleared -= delta
            if (limit > 0 && balance > limit) { if (!blocked) { blocked = true; cleared = 0.0 } } else blocked = false
        }
    if (!(limit > 0 && balance > limit)) { blocked = false; cleared = 0.0 }
    val sold = cash.sumOf { it.amountTzs }
    return FloatLedger(sold, pct, sold * pct / 100, done.filter { it.kind != "WRITEOFF" }.sumOf { it.amountTzs },
        done.filter { it.kind == "WRITEOFF" }.sumOf { it.amountTzs }, balance, limit, blocked, cleared)
}

/** Whether the agent may not sell now: its balance is past its limit (for the selling requests to check). */
fun World.floatBlocked(u: World.User): Boolean = u.isSales && ledger(u).blocked

/** The mobile-money network's answer for a settle prompt: a test's own call marks it paid. */
fun World.markSettlementPaid(orderId: String) = synchronized(this) {
    floatLedger.first { it.orderId == orderId }.status = "CONFIRMED"
}

private fun FloatLedger.position(o: JSONObject, limitShown: Double) = o
    .put("sold_tzs", sold).put("commission_pct", commissionPct).put("commission_tzs", commission)
    .put("owed_tzs", owed).put("settled_tzs", settled).put("balance_tzs", balance).put("limit_tzs", limitShown)
    .put("blocked", blocked).put("headroom_tzs", headroom).put("to_unblock_tzs", toUnblock).put("cleared_tzs", cleared)

fun World.floatRequests(): Map<String, (ApiServer.Req) -> JSONObject> {
    fun operatorOnly(r: ApiServer.Req) { if (r.me.isSales) throw ApiServer.Refused("Only the operator can do this.") }
    fun seller(r: ApiServer.Req): World.User {
        operatorOnly(r)
        val id = r.long("seller_id")
        return users.firstOrNull { it.id == id && it.isSales && it.operatorId?.let { op -> visible(r.me, op) } == true }
            ?: throw ApiServer.Refused("Seller not found.")
    }
    fun amount(r: ApiServer.Req): Double =
        r.double("amount_tzs")?.takeIf { it > 0 } ?: throw ApiServer.Refused("Enter a positive amount.")
    fun record(r: ApiServer.Req, kind: String): JSONObject {
        val s = seller(r)
        floatLedger += FloatEntry(id(), s.id, kind, amount(r), "CONFIRMED", "$kind-${nextFloatOrder()}",
            note = r.str("note"), recordedBy = r.me.name)
        return ok()
    }
    fun limit(r: ApiServer.Req): Double =
        r.double("limit_tzs")?.takeIf { it >= 0 } ?: throw ApiServer.Refused("Enter a limit in TZS, 0 or more.")

    return mapOf(
        "float" to { r ->
            val me = r.me
            if (me.isSales) {
                val l = ledger(me)
                ok().put("float", l.position(JSONObject(), l.limit)).put("settlements", JSONArray().addAll(
                    floatLedger.filter { it.sellerId == me.id && it.kind != "WRITEOFF" }.reversed()) {
                    JSONObject().put("amount_tzs", it.amountTzs).put("at", it.at).put("status", it.status)
                        .put("note", it.note ?: "").put("recorded_by", it.recordedBy ?: "")
                })
            } else {
                // Agents holding cash, with a limit of their own, or blocked; each row shows its own limit (0 = team).
                val rows = users.filter { u -> u.isSales && u.operatorId?.let { visible(me, it) } == true }
                    .map { it to ledger(it) }.filter { (u, l) -> l.balance != 0.0 || u.floatLimitTzs > 0 || l.blocked }
                ok().put("team_limit_tzs", me.operatorId?.let { operator(it).teamFloatLimitTzs } ?: 0.0)
                    .put("sellers", JSONArray().addAll(rows) { (u, l) ->
                        l.position(JSONObject().put("seller_id", u.id).put("name", u.name), u.floatLimitTzs)
                    })
            }
        },
        "settle_start" to { r ->
            if (!r.me.isSales) throw ApiServer.Refused("Only an agent settles its own float.")
            val e = FloatEntry(id(), r.me.id, "MPESA", amount(r), "PENDING", "SETTLE-${nextFloatOrder()}",
                phone = r.str("phone") ?: r.me.phone)
            floatLedger += e
            ok().put("id", e.orderId)
        },
        "settle_status" to { r ->
            val e = floatLedger.firstOrNull { it.orderId == r.need("id") && it.sellerId == r.me.id }
                ?: throw ApiServer.Refused("Settlement not found.")
            ok().put("status", e.status)
        },
        "seller_settle_cash" to { r -> record(r, "CASH") },
        "seller_writeoff" to { r -> record(r, "WRITEOFF") },
        "set_seller_limit" to { r -> val s = seller(r); s.floatLimitTzs = limit(r); ok() },
        "set_team_float_limit" to { r ->
            operatorOnly(r)
            val op = r.me.operatorId ?: throw ApiServer.Refused("No operator to set a team limit for.")
            operator(op).teamFloatLimitTzs = limit(r); ok()
        },
    )
}

private fun World.nextFloatOrder() = floatLedger.size + 1
