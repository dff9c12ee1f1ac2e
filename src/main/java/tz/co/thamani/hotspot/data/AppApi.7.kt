package tz.co.thamani.hotspot.data

import org.json.JSONObject

class AppApi {

    /** FREE mode opens the portal to everyone, so that request carries confirm:"open-to-everyone". */
    suspend fun setPortal(deviceId: Long, ssidId: Long, mode: String): ApiResult<Boolean> {
        val body = JSONObject()
            .put("action", "set_portal")
            .put("device_id", deviceId)
            .put("ssid_id", ssidId)
            .put("mode", mode)
        // Only FREE adds the confirm field. Other modes send the four base fields alone.
        if (mode == "FREE") body.put("confirm", "open-to-everyone")
        return when (val r = http("POST", body = body)) {
            is ApiResult.Ok -> try {
                // A success reply with no "ok" field counts as true, so only an explicit false
                // reports failure. The same applies to the other write calls.
                ApiResult.Ok(r.data.optBoolean("ok", true))
            } catch (e: Exception) {
                ApiResult.Err("Couldn't read response: ${e.message}")
            }
            is ApiResult.Err -> r
        }
    }

    suspend fun sellerWriteoff(sellerId: Long, amountTzs: Int, note: String?): ApiResult<Boolean> {
        val body = JSONObject().put("action", "seller_writeoff")
            .put("seller_id", sellerId).put("amount_tzs", amountTzs)
        // A null note is left out of the body rather than sent as JSON null.
        if (note != null) body.put("note", note)
        return when (val r = http("POST", body = body)) {
            is ApiResult.Ok -> try {
                ApiResult.Ok(r.data.optBoolean("ok", true))
            } catch (e: Exception) {
                ApiResult.Err("Couldn't read response: ${e.message}")
            }
            is ApiResult.Err -> r
        }
    }

    suspend fun setSellerLimit(sellerId: Long, limitTzs: Int): ApiResult<Boolean> =
        when (val r = http("POST", form = mapOf("action" to "set_seller_limit", "seller_id" to sellerId.toString(), "limit_tzs" to limitTzs.toString()))) {
            is ApiResult.Ok -> try {
                ApiResult.Ok(r.data.optBoolean("ok", true))
            } catch (e: Exception) {
                ApiResult.Err("Couldn't read response: ${e.message}")
            }
            is ApiResult.Err -> r
        }

    suspend fun setTeamFloatLimit(limitTzs: Int): ApiResult<Boolean> =
        when (val r = http("POST", form = mapOf("action" to "set_team_float_limit", "limit_tzs" to limitTzs.toString()))) {
            is ApiResult.Ok -> try {
                ApiResult.Ok(r.data.optBoolean("ok", true))
            } catch (e: Exception) {
                ApiResult.Err("Couldn't read response: ${e.message}")
            }
            is ApiResult.Err -> r
        }

    suspend fun revenue(group: String = "month", device: Long? = null): ApiResult<Revenue> {
        // The device filter is only sent when one is given.
        val q = buildMap { put("group", group); device?.let { put("device", it.toString()) } }
        return when (val r = get("revenue", q)) {
            is ApiResult.Ok -> try {
                val d = r.data
                // A missing totals or window object becomes an empty one, so its fields are read
                // from that.
                val t = d.optJSONObject("totals") ?: JSONObject()
                val w = d.optJSONObject("window") ?: JSONObject()
                ApiResult.Ok(Revenue(
                    group = d.str("group", group),
                    todayTzs = t.money("today_tzs"),
                    monthTzs = t.money("month_tzs"),
                    yearTzs = t.money("year_tzs"),
                    lifetimeTzs = t.money("all_tzs"),
                    windowTzs = w.money("revenue_tzs"),
                    windowSales = w.optInt("sales"),
                    series = d.arr("series").objects().map {
                        RevenueBucket(it.str("bucket"), it.optInt("sales"),
                            it.money("revenue_tzs"), it.money("cash_tzs"), it.money("gateway_tzs"))
                    },
                    byDevice = d.arr("by_device").objects().map {
                        // isNull covers both a missing key and JSON null. This keeps the device id
                        // null instead of the 0 that optLong would return.
                        RevenueDevice(if (it.isNull("device_id")) null else it.optLong("device_id"),
                            it.str("device"), it.optInt("sales"), it.money("revenue_tzs"),
                            it.money("cash_tzs"), it.optInt("customers"))
                    }
                ))
            } catch (e: Exception) {
                ApiResult.Err("Couldn't read response: ${e.message}")
            }
            is ApiResult.Err -> r
        }
    }

}
