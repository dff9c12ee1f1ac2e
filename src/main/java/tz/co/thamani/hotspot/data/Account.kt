/*
 * Holds one account and builds it from a server JSON object through Account.from, which fills any
 * absent capability field with a default, most of them chosen by role. The role string also drives
 * the isSales and isAdmin flags, and stockRoom is worked out from stockLimit and stockHeld: limit
 * 10 with 12 held gives 0, and limit 0 gives null.
 */
package tz.co.thamani.hotspot.data

import org.json.JSONObject

/** An account as parsed from a server response. */
data class Account(
    val id: Long,
    val name: String,
    val company: String?,
    val role: String,
    val operatorId: Long?,
    val commissionPct: Double?,
    val devices: List<AssignedDevice>,
    val wifiLoginUrl: String?,
    val salesMode: String,
    val canSell: Boolean,
    val canGenerate: Boolean,
    val stockLimit: Int,             // 0 = no limit
    val stockHeld: Int,
    val serviceBlocked: Boolean,
    val blockedReason: String?,
    val blockedMessage: String?,
    val canDemo: Boolean,
    val paymentsReady: Boolean,
    val paymentsAcknowledged: Boolean,
    val paymentsMessage: String?,
    val kycStatus: String?,
    val kycDaysLeft: Int?,           // null when the server omits it
) {
    /**
     * Exact, case-sensitive match, so any other role string, including an empty one, makes both
     * flags false.
     */
    val isSales get() = role == "SALES"
    val isAdmin get() = role == "ADMIN"
    /** Remaining room under the stock limit, or null when uncapped. */
    val stockRoom: Int? get() = if (stockLimit > 0) (stockLimit - stockHeld).coerceAtLeast(0) else null

    companion object {
        /**
         * For every nullable string field, a missing key, a JSON null or a blank value all become
         * null. Missing numeric or boolean keys fall back to the opt defaults.
         */
        fun from(o: JSONObject, wifiLoginUrl: String? = null): Account {
            // optString gives an empty string when "role" is absent, so such an account counts as
            // non-sales and gets the BOTH and canGenerate defaults.
            val role = o.optString("role")
            // Computed once so the defaults below agree: sales accounts default to "SELL" and
            // cannot generate, while all others default to "BOTH" and can.
            val isSales = role == "SALES"
            return Account(
                id = o.optLong("id"),
                name = o.optString("name"),
                company = if (o.isNull("company")) null else o.optString("company"),
                role = role,
                operatorId = if (o.isNull("operator_id")) null else o.optLong("operator_id"),
                commissionPct = if (o.isNull("commission_pct")) null else o.optDouble("commission_pct"),
                devices = o.optJSONArray("devices")?.let { arr ->
                    (0 until arr.length()).map {
                        // getJSONObject throws JSONException if any element is not an object,
                        // which aborts the whole parse.
                        val d = arr.getJSONObject(it)
                        AssignedDevice(d.optLong("id"), d.optString("name"))
                    }
                } ?: emptyList(),
                wifiLoginUrl = wifiLoginUrl,
                // capabilities default from role when absent
                salesMode = o.optString("sales_mode").ifBlank { if (isSales) "SELL" else "BOTH" },
                canSell = o.optBoolean("can_sell", true),
                canGenerate = o.optBoolean("can_generate", !isSales),
                stockLimit = o.optInt("stock_limit", 0),
                stockHeld = o.optInt("stock_held", 0),
                serviceBlocked = o.optBoolean("service_blocked", false),
                blockedReason = if (o.isNull("blocked_reason")) null else o.optString("blocked_reason").ifBlank { null },
                blockedMessage = if (o.isNull("blocked_message")) null else o.optString("blocked_message").ifBlank { null },
                canDemo = o.optBoolean("can_demo", false),
                paymentsReady = o.optBoolean("payments_ready", true),
                paymentsAcknowledged = o.optBoolean("payments_acknowledged", false),
                paymentsMessage = if (o.isNull("payments_message")) null
                    else o.optString("payments_message").ifBlank { null },
                kycStatus = if (o.isNull("kyc_status")) null else o.optString("kyc_status").ifBlank { null },
                kycDaysLeft = if (o.isNull("kyc_days_left") || !o.has("kyc_days_left")) null
                    else o.optInt("kyc_days_left"),
            )
        }
    }
}
