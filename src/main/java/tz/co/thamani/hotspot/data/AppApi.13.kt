package tz.co.thamani.hotspot.data

import org.json.JSONArray
import org.json.JSONObject

class AppApi(private val session: Session) {

    suspend fun updateSeller(
        sellerId: Long, commissionPct: Double? = null, salesMode: String? = null,
        stockLimit: Int? = null, status: String? = null, devices: List<Long>? = null,
    ): ApiResult<Boolean> {
        val b = JSONObject().apply {
            put("action", "update_seller"); put("seller_id", sellerId)
            if (commissionPct != null) put("commission_pct", commissionPct)
            if (salesMode != null) put("sales_mode", salesMode)
            if (stockLimit != null) put("stock_limit", stockLimit)
            if (status != null) put("status", status)
            if (devices != null) put("devices", JSONArray(devices))
        }
        return when (val r = http("POST", body = b)) {
            is ApiResult.Ok -> try { ApiResult.Ok((r.data as JSONObject).optBoolean("ok", true)) }
                                catch (e: Exception) { ApiResult.Err("Couldn't read response: ${e.message}") }
            is ApiResult.Err -> r
        }
    }

    /** Admin resets a seller's password. */
    suspend fun resetSellerPassword(sellerId: Long, password: String): ApiResult<Boolean> {
        val p = mapOf("action" to "reset_seller_password", "seller_id" to sellerId.toString(), "password" to password)
        return when (val r = http("POST", params = p)) {
            is ApiResult.Ok -> try { ApiResult.Ok((r.data as JSONObject).optBoolean("ok", true)) }
                                catch (e: Exception) { ApiResult.Err("Couldn't read response: ${e.message}") }
            is ApiResult.Err -> r
        }
    }

    /** Admin force-logs-out a seller from all their devices; returns how many sessions closed. */
    suspend fun logoutSellerDevices(sellerId: Long): ApiResult<Int> {
        val p = mapOf("action" to "logout_seller_devices", "seller_id" to sellerId.toString())
        return when (val r = http("POST", params = p)) {
            is ApiResult.Ok -> try { ApiResult.Ok((r.data as JSONObject).optInt("sessions_revoked", 0)) }
                                catch (e: Exception) { ApiResult.Err("Couldn't read response: ${e.message}") }
            is ApiResult.Err -> r
        }
    }

    suspend fun resendSms(orderId: String, msisdn: String? = null): ApiResult<Boolean> {
        val p = mutableMapOf("action" to "resend_sms", "order_id" to orderId)
        if (!msisdn.isNullOrBlank()) p["msisdn"] = msisdn
        return when (val r = http("POST", params = p)) {
            is ApiResult.Ok -> try { ApiResult.Ok((r.data as JSONObject).optBoolean("ok", true)) }
                                catch (e: Exception) { ApiResult.Err("Couldn't read response: ${e.message}") }
            is ApiResult.Err -> r
        }
    }

    /** Returns true once the payment has been confirmed. */
    suspend fun checkPayment(orderId: String): ApiResult<Boolean> {
        val url = "${session.baseUrl}/api/v1/payment-status.php?order=" +
            java.net.URLEncoder.encode(orderId, "UTF-8")
        return when (val r = http("GET", requiresAuth = false, url = url)) {
            is ApiResult.Ok -> try {
                val j = r.data as JSONObject
                // paid, ok, any code or a SUCCESS status all count as a confirmed payment
                val paid = j.optBoolean("paid", false) ||
                           j.optBoolean("ok", false) ||
                           j.has("code") ||
                           j.optString("status").equals("SUCCESS", ignoreCase = true)
                ApiResult.Ok(paid)
            } catch (e: Exception) { ApiResult.Err("Couldn't read response: ${e.message}") }
            is ApiResult.Err -> r
        }
    }

    data class SalesPage(val rows: List<SaleRow>, val summary: SellerSummary?)
}
