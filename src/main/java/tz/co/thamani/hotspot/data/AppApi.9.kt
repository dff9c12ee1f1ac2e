package tz.co.thamani.hotspot.data

class AppApi {

    suspend fun updatePackage(
        packageId: Long, name: String?, priceTzs: Int?, durationMinutes: Int?,
        rateLimit: String?, dataLimitMb: Int?,
    ): ApiResult<Boolean> {
        val form = buildMap {
            put("action", "update_package"); put("package_id", packageId.toString())
            // Null arguments are left out of the form entirely, so only the fields passed are
            // sent.
            name?.let { put("name", it) }; priceTzs?.let { put("price_tzs", it.toString()) }
            durationMinutes?.let { put("duration_minutes", it.toString()) }
            rateLimit?.let { put("rate_limit", it) }; dataLimitMb?.let { put("data_limit_mb", it.toString()) }
        }
        // Transport errors pass through unchanged. A failure reading the body becomes an Err with
        // its message.
        return when (val r = http("POST", form = form)) {
            is ApiResult.Ok -> try {
                // A response without an "ok" key counts as success. Only an explicit false reports
                // failure.
                ApiResult.Ok(r.data.optBoolean("ok", true))
            } catch (e: Exception) {
                ApiResult.Err("Couldn't read response: ${e.message}")
            }
            is ApiResult.Err -> r
        }
    }

    suspend fun archivePackage(packageId: Long, archived: Boolean): ApiResult<Boolean> {
        // The flag goes over the form as "1" or "0", not "true"/"false".
        val form = mapOf("action" to "archive_package", "package_id" to packageId.toString(), "archived" to if (archived) "1" else "0")
        return when (val r = http("POST", form = form)) {
            is ApiResult.Ok -> try {
                ApiResult.Ok(r.data.optBoolean("ok", true))
            } catch (e: Exception) {
                ApiResult.Err("Couldn't read response: ${e.message}")
            }
            is ApiResult.Err -> r
        }
    }

    suspend fun setSsid(deviceId: Long, ssid: String): ApiResult<String> {
        val form = mapOf("action" to "set_ssid", "device_id" to deviceId.toString(), "ssid" to ssid)
        return when (val r = http("POST", form = form)) {
            is ApiResult.Ok -> try {
                // The result is the response's "was" field.
                ApiResult.Ok(r.data.str("was"))
            } catch (e: Exception) {
                ApiResult.Err("Couldn't read response: ${e.message}")
            }
            is ApiResult.Err -> r
        }
    }

    suspend fun sellers(): ApiResult<List<SellerRow>> = when (val r = get("sellers")) {
        is ApiResult.Ok -> try {
            ApiResult.Ok(r.data.arr("sellers").objects().map {
                // Several fields fall back across keys. A blank phone uses "msisdn". The sold
                // count tries "sold_count", then "sold", then "count", else 0. Lifetime takes
                // "all_tzs" only when it is positive, so an "all_tzs" of 0 reads "lifetime_tzs".
                // The commission percentage is null when the key is absent or JSON null.
                SellerRow(id = it.optLong("id"), name = it.str("name"), phone = it.str("phone").ifBlank { it.str("msisdn") },
                    commissionPct = if (it.has("commission_pct") && !it.isNull("commission_pct")) it.optDouble("commission_pct") else null,
                    status = it.str("status", "ACTIVE"),
                    soldCount = it.optInt("sold_count", it.optInt("sold", it.optInt("count"))),
                    monthTzs = it.money("month_tzs"),
                    lifetimeTzs = it.money("all_tzs").takeIf { v -> v > 0 } ?: it.money("lifetime_tzs"),
                    // Read from the first of these keys the response carries, if any
                    commissionOwedTzs = listOf("commission_owed_tzs", "commission_owed", "owed_tzs")
                        .firstOrNull { key -> it.has(key) }?.let { key -> it.money(key) },
                    salesMode = it.str("sales_mode", "SELL"),
                    stockLimit = it.optInt("stock_limit", 0),
                    stockHeld = it.optInt("stock_held", 0))
            })
        } catch (e: Exception) {
            ApiResult.Err("Couldn't read response: ${e.message}")
        }
        is ApiResult.Err -> r
    }

    suspend fun operators(): ApiResult<List<Operator>> = when (val r = get("operators")) {
        is ApiResult.Ok -> try {
            ApiResult.Ok(r.data.arr("operators").objects().map {
                Operator(id = it.optLong("id"), name = it.str("name"), status = it.str("status", "ACTIVE"),
                    devices = it.optInt("devices"), lifetimeTzs = it.money("lifetime_tzs"))
            })
        } catch (e: Exception) {
            ApiResult.Err("Couldn't read response: ${e.message}")
        }
        is ApiResult.Err -> r
    }

}
