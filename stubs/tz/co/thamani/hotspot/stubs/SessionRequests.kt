/*
 * Part of the ApiServer stand-in: sign-in, the account and the app release (login, logout, q=me, q=app_version).
 */
package tz.co.thamani.hotspot.stubs

import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

fun World.sessionRequests(): Map<String, (ApiServer.Req) -> JSONObject> = mapOf(
    "login" to { r ->
        val u = users.firstOrNull { it.login.equals(r.need("login").trim(), ignoreCase = true) && it.password == r.str("password") }
            ?: throw ApiServer.Refused("Wrong login or password.")
        if (u.suspended) throw ApiServer.Refused("This account is suspended.")
        val token = UUID.randomUUID().toString()
        tokens[token] = u.id
        ok().put("token", token).put("expires_in_days", 45).put("account", account(u))
    },
    "logout" to { r -> tokens.remove(r.token); ok() },
    "me" to { r -> ok().put("account", account(r.me)).put("wifi_login_url", "http://login.wifi/login") },
    "app_version" to { _ ->
        ok().apply {
            release?.let {
                put("release", JSONObject().put("version_name", it.versionName).put("version_code", it.versionCode)
                    .put("url", it.url).put("notes", it.notes ?: ""))
            }
        }
    },
)

fun World.account(u: World.User): JSONObject = JSONObject()
    .put("id", u.id).put("name", u.name).put("role", u.role)
    .put("company", u.operatorId?.let { operator(it).name } ?: "Platform")
    .apply { u.operatorId?.let { put("operator_id", it) } }
    .apply { u.commissionPct?.let { put("commission_pct", it) } }
    .put("devices", JSONArray().addAll(devices.filter { it.id in u.deviceIds }) { JSONObject().put("id", it.id).put("name", it.name) })
    .put("sales_mode", u.salesMode).put("can_generate", u.canGenerate).put("stock_limit", u.stockLimit)
    .put("stock_held", vouchers.count { it.createdBy == u.id && it.status == "UNUSED" && it.soldBy == null })
    .put("can_sell", u.salesMode != "GENERATE").put("payments_acknowledged", u.paymentsAcknowledged)
    .put("service_blocked", u.serviceBlocked).put("payments_ready", u.paymentsReady).put("can_demo", u.canDemo)
    .apply { u.blockedReason?.let { put("blocked_reason", it) }; u.blockedMessage?.let { put("blocked_message", it) } }
    .apply { u.kycStatus?.let { put("kyc_status", it) }; u.kycDaysLeft?.let { put("kyc_days_left", it) } }
