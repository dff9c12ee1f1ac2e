/*
 * Holds a seller's float position with amounts in TZS, built from a JSONObject. The from factory
 * reads each snake_case key, and the money fields go through d, so a missing or unreadable value
 * becomes 0.0 rather than an error.
 */
package tz.co.thamani.hotspot.data

import org.json.JSONObject

data class FloatPosition(
    val soldTzs: Double,
    val commissionPct: Double,
    val commissionTzs: Double,
    val owedTzs: Double,
    val settledTzs: Double,
    val balanceTzs: Double,
    val limitTzs: Double,
    val blocked: Boolean,
    val headroomTzs: Double,
    val toUnblockTzs: Double,
    val clearedTzs: Double,
) {
    companion object {
        // Amounts may arrive as strings or as numbers; tolerate either.
        fun d(o: JSONObject, k: String): Double =
            o.optString(k).toDoubleOrNull() ?: o.optDouble(k, 0.0)

        /**
         * A missing key falls back to 0.0, or to false for blocked.
         */
        fun from(o: JSONObject) = FloatPosition(
            soldTzs = d(o, "sold_tzs"),
            commissionPct = o.optDouble("commission_pct", 0.0),
            commissionTzs = d(o, "commission_tzs"),
            owedTzs = d(o, "owed_tzs"),
            settledTzs = d(o, "settled_tzs"),
            balanceTzs = d(o, "balance_tzs"),
            limitTzs = d(o, "limit_tzs"),
            blocked = o.optBoolean("blocked", false),
            headroomTzs = d(o, "headroom_tzs"),
            toUnblockTzs = d(o, "to_unblock_tzs"),
            clearedTzs = d(o, "cleared_tzs"),
        )
    }
}
