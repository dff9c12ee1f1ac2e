package tz.co.thamani.hotspot.data

import org.json.JSONObject

// This file is one section of the AppApi class. It holds the suspending calls that
// read balances, sell and generate vouchers, link customers and block vouchers, and it
// parses each server reply into an ApiResult. The http and get helpers used here are
// declared in other sections.
class AppApi {

    // --- SMS balance ---------------------------------------------------------
    suspend fun smsBalance(): ApiResult<SmsBalance> {
        return when (val result = get("sms_balance")) {
            is ApiResult.Err -> result
            is ApiResult.Ok -> try {
                // A reply body that is not a JSON object throws here and is turned into an Err by
                // the catch below, so parse failures never escape this call.
                val d = result.data as JSONObject
                // A missing "balance" object becomes empty, so availableUnits falls back to 0
                // rather than failing the whole call.
                val b = d.optJSONObject("balance") ?: JSONObject()
                ApiResult.Ok(
                    SmsBalance(
                        enabled = d.optBoolean("enabled", false),
                        available = str(b, "display").ifBlank { b.optInt("available", 0).toString() },
                        availableUnits = b.optInt("available", 0),
                    )
                )
            } catch (e: Exception) { ApiResult.Err("Couldn't read response: ${e.message}") }
        }
    }

    // --- Sell -------------------------------------------------------------
    suspend fun sell(
        packageId: Long,
        msisdn: String? = null,
        deviceId: Long? = null,
        sendSms: Boolean = false,
    ): ApiResult<SellResult> {
        val p = mutableMapOf("action" to "sell", "package_id" to packageId.toString())
        // A null or blank msisdn leaves the key out of the request entirely.
        if (!msisdn.isNullOrBlank()) p["msisdn"] = msisdn
        if (deviceId != null) p["device_id"] = deviceId.toString()
        // The flag is sent only when true, as "1"; false omits the key.
        if (sendSms) p["send_sms"] = "1"
        return when (val result = http("POST", params = p)) {
            is ApiResult.Err -> result
            is ApiResult.Ok -> try {
                val d = result.data as JSONObject
                // Without a "package" object the name is blank and the price and duration are
                // zero.
                val pk = d.optJSONObject("package")
                val dv = d.optJSONObject("device")
                ApiResult.Ok(
                    SellResult(
                        code = str(d, "code"),
                        msisdn = str(d, "msisdn").ifBlank { null },
                        loginUrl = str(d, "login_url"),
                        shareText = str(d, "share_text"),
                        smsRequested = d.optBoolean("sms_requested", false),
                        smsSent = d.optBoolean("sms_sent", false),
                        packageName = if (pk != null) str(pk, "name") else "",
                        priceTzs = if (pk != null) money(pk, "price_tzs") else 0.0,
                        durationMinutes = if (pk != null) pk.optInt("duration_minutes", 0) else 0,
                        deviceName = dv?.let { str(it, "name") }?.ifBlank { null },
                        totalValueTzs = money(d, "total_value_tzs"),
                    )
                )
            } catch (e: Exception) { ApiResult.Err("Couldn't read response: ${e.message}") }
        }

    }

    suspend fun linkCustomer(code: String, msisdn: String, sendSms: Boolean = false): ApiResult<Boolean> {
        val p = mutableMapOf("action" to "link_customer", "code" to code, "msisdn" to msisdn)
        if (sendSms) p["send_sms"] = "1"
        return when (val result = http("POST", params = p)) {
            is ApiResult.Err -> result
            is ApiResult.Ok -> try {
                // A reply without an "ok" field counts as success; only an explicit false yields
                // Ok(false).
                ApiResult.Ok((result.data as JSONObject).optBoolean("ok", true))
            } catch (e: Exception) { ApiResult.Err("Couldn't read response: ${e.message}") }
        }
    }

    // --- Generate ----------------------------------------------------------
    suspend fun generate(
        packageId: Long,
        qty: Int,
        deviceId: Long? = null,
        isDemo: Boolean = false,
    ): ApiResult<GenerateResult> {
        val p = mutableMapOf(
            "action" to "generate",
            "package_id" to packageId.toString(),
            "qty" to qty.toString(),
        )
        if (deviceId != null) p["device_id"] = deviceId.toString()
        // Same rule as send_sms: the key is present only for demo runs.
        if (isDemo) p["is_demo"] = "1"
        return when (val result = http("POST", params = p)) {
            is ApiResult.Err -> result
            is ApiResult.Ok -> try {
                val d = result.data as JSONObject
                val pk = d.optJSONObject("package")
                val dv = d.optJSONObject("device")
                val codesArr = arr(d, "codes")
                // Codes keep the server's order; the list length follows the reply, not qty, so
                // compare generated with requested.
                val codes = (0 until codesArr.length()).map { codesArr.optString(it) }
                ApiResult.Ok(
                    GenerateResult(
                        generated = d.optInt("generated", 0),
                        requested = d.optInt("requested", 0),
                        codes = codes,
                        packageName = if (pk != null) str(pk, "name") else "",
                        priceTzs = if (pk != null) money(pk, "price_tzs") else 0.0,
                        durationMinutes = if (pk != null) pk.optInt("duration_minutes", 0) else 0,
                        deviceName = dv?.let { str(it, "name") }?.ifBlank { null },
                        totalValueTzs = money(d, "total_value_tzs"),
                        isDemo = d.optBoolean("is_demo", false),
                        note = if (d.isNull("note")) null else str(d, "note"),
                    )
                )
            } catch (e: Exception) { ApiResult.Err("Couldn't read response: ${e.message}") }
        }
    }

    // --- Block a voucher by id ----------------------------------------------
    suspend fun block(voucherId: Long): ApiResult<Boolean> {
        return when (val result = http("POST", params = mapOf("action" to "block", "voucher_id" to voucherId.toString()))) {
            is ApiResult.Err -> result
            is ApiResult.Ok -> try {
                // Same default as linkCustomer: a missing "ok" is read as true.
                ApiResult.Ok((result.data as JSONObject).optBoolean("ok", true))
            } catch (e: Exception) { ApiResult.Err("Couldn't read response: ${e.message}") }
        }
    }

}
