package tz.co.thamani.hotspot.data

import org.json.JSONObject

class AppApi(
    private val base: String,
    private val key: String,
    private val sku: String = "hspApp",
    private val appVersion: String = "4.17.0",
) {

    // --- core ---
    suspend fun login(email: String, password: String): ApiResult<JSONObject> =
        http("POST", null, mapOf("action" to "login", "email" to email, "password" to password), secure = false, tag = "auth")

    /**
     * Any exception while building Dashboard becomes an Err carrying its message rather than
     * escaping the call.
     */
    suspend fun dashboard(): ApiResult<Dashboard> = when (val r = get("dashboard")) {
        is ApiResult.Ok -> try { ApiResult.Ok(Dashboard(
            r.data.str("brand_name", "Captive Portal"), r.data.str("role", "member"),
            r.data.money("balance_tzs"), r.data.str("customer_id"))) }
        catch (e: Exception) { ApiResult.Err("Couldn't read response: ${e.message}") }
        is ApiResult.Err -> r
    }

    /**
     * Missing numeric or boolean device fields read as 0 or false through the opt defaults.
     */
    suspend fun devices(): ApiResult<List<Device>> = when (val r = get("devices")) {
        is ApiResult.Ok -> ApiResult.Ok(r.data.objects("devices").map { d ->
            Device(d.str("router_id"), d.str("name"), d.str("model"), d.optLong("seen"), d.optBoolean("sess"),
                d.money("sell_tzs"), d.money("buy_tzs"), Cap(d.optInt("disk_pct"), d.optInt("mem_pct")),
                Mesh(d.optInt("smesh_clients"), d.optInt("smesh_active")), d.optInt("clients"))
        })
        is ApiResult.Err -> r
    }

    /// Issue a fire-prepaid receipt for an already-assigned package.
    suspend fun sell(rid: String, cmac: String, packageId: Long): ApiResult<Issued> =
        http("POST", null, mapOf("action" to "sell", "rid" to rid, "cmac" to cmac, "package_id" to packageId.toString()), secure = true)

    /// Issue a voucher package receipt.
    suspend fun sellVoucher(rid: String, cmac: String, vpackId: Long): ApiResult<Issued> =
        http("POST", null, mapOf("action" to "sell_voucher", "rid" to rid, "cmac" to cmac, "vpack_id" to vpackId.toString()), secure = true)

    // --- billing: this month's invoice + past invoices + outstanding total ---
    suspend fun billing(): ApiResult<Billing> = when (val r = get("billing")) {
        is ApiResult.Ok -> try {
            // A missing "this_month" becomes an empty object, so its total and due date fall back
            // to defaults instead of failing the whole parse.
            val d = r.data; val tm = d.optJSONObject("this_month") ?: JSONObject()
            // "paid_at" is checked with isNull first, so a JSON null maps to null before str is
            // used; blank strings also become null.
            ApiResult.Ok(Billing(d.str("billing_mode","POSTPAID"), d.money("device_fee_tzs"), d.optDouble("commission_pct",0.0),
                d.optInt("grace_days"), d.optBoolean("service_blocked", false), d.str("blocked_message").ifBlank { null },
                tm.money("total"), tm.str("due_date").ifBlank { null }, d.money("unpaid_total_tzs"),
                d.objects("invoices").map { Invoice(it.optLong("id"), it.str("invoice_no"), it.str("period"), it.str("kind"),
                    it.str("due_date"), it.str("status"), it.optBoolean("overdue", false), it.money("total_tzs"),
                    if (it.isNull("paid_at")) null else it.str("paid_at").ifBlank { null }, it.str("pdf_url").ifBlank { null }) }))
        } catch (e: Exception) { ApiResult.Err("Couldn't read response: ${e.message}") }
        is ApiResult.Err -> r
    }

    /// Checks an order: true once it is PAID.
    suspend fun invoiceStatus(orderId: String): ApiResult<Boolean> = when (val r = get("invoice_status", mapOf("order" to orderId))) {
        is ApiResult.Ok -> try { ApiResult.Ok(r.data.str("status").equals("PAID", true) || r.data.optBoolean("paid", false)) }
        catch (e: Exception) { ApiResult.Err("Couldn't read response: ${e.message}") }
        is ApiResult.Err -> r
    }

    /// Starts payment of an invoice. Returns order_id (for polling) + gateway + msisdn + amount.
    suspend fun payInvoice(invoiceId: Long, phone: String? = null): ApiResult<PayInvoice> {
        val p = mutableMapOf("action" to "pay_invoice", "invoice_id" to invoiceId.toString())
        // A blank phone is left out, the same as null, so no empty "phone" value is ever sent.
        if (!phone.isNullOrBlank()) p["phone"] = phone
        return when (val r = http("POST", params = p)) {
            is ApiResult.Ok -> try { ApiResult.Ok(PayInvoice(r.data.str("order_id"), r.data.str("gateway"), r.data.str("msisdn"),
                r.data.money("amount_tzs"), r.data.str("invoice_no"))) }
            catch (e: Exception) { ApiResult.Err("Couldn't read response: ${e.message}") }
            is ApiResult.Err -> r
        }
    }

    // --- manage ---
    suspend fun setBilling(operatorId: Long, billingMode: String?, deviceFeeTzs: Int?, commissionPct: Double?): ApiResult<Boolean> {
        // Unlike the other calls, this sends a JSON body, and each null argument leaves its key
        // out so only the given settings are sent.
        val body = JSONObject().apply { put("action","set_billing"); put("operator_id", operatorId)
            if (billingMode != null) put("billing_mode", billingMode); if (deviceFeeTzs != null) put("device_fee_tzs", deviceFeeTzs)
            if (commissionPct != null) put("commission_pct", commissionPct) }
        // A missing "ok" counts as success; only an explicit false gives Ok(false).
        return when (val r = http("POST", body = body)) {
            is ApiResult.Ok -> try { ApiResult.Ok(r.data.optBoolean("ok", true)) } catch (e: Exception) { ApiResult.Err("Couldn't read response: ${e.message}") }
            is ApiResult.Err -> r
        }
    }

    /// Create an Internet package.
    suspend fun createPackage(name: String, priceTzs: Int, durationMinutes: Int, rateLimit: String? = null, dataLimitMb: Int? = null, deviceId: Long? = null): ApiResult<Boolean> {
        // All values are sent as strings in the form parameters, so numbers go through toString().
        val p = mutableMapOf("action" to "create_package", "name" to name, "price_tzs" to priceTzs.toString(),
            "duration_minutes" to durationMinutes.toString())
        if (!rateLimit.isNullOrBlank()) p["rate_limit"] = rateLimit
        // Zero or a negative limit is left out entirely, the same as null, so the request carries
        // no data cap field.
        if (dataLimitMb != null && dataLimitMb > 0) p["data_limit_mb"] = dataLimitMb.toString()
        if (deviceId != null) p["device_id"] = deviceId.toString()
        // A missing "ok" counts as success here as well.
        return when (val r = http("POST", params = p)) {
            is ApiResult.Ok -> try { ApiResult.Ok(r.data.optBoolean("ok", true)) } catch (e: Exception) { ApiResult.Err("Couldn't read response: ${e.message}") }
            is ApiResult.Err -> r
        }
    }

}
