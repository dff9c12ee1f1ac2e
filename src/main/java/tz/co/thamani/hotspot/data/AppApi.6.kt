package tz.co.thamani.hotspot.data

import org.json.JSONObject

class AppApi {

    /**
     * Register an access point with the backend. The response's `ok` flag (default true) is
     * returned.
     */
    suspend fun registerAp(deviceId: Long, mac: String?, model: String?, name: String?): ApiResult<Boolean> {
        val result = http("POST", body = JSONObject().apply {
            put("action", "register_ap"); put("device_id", deviceId); put("mac", mac)
            if (model != null) put("model", model); if (name != null) put("name", name)
        })
        // A response without `ok` counts as success, and a read failure becomes Err instead of
        // throwing.
        return when (result) {
            is ApiResult.Ok -> try { ApiResult.Ok(result.data.optBoolean("ok", true)) } catch (e: Exception) { ApiResult.Err("Couldn't read response: ${e.message}") }
            is ApiResult.Err -> result
        }
    }

    /**
     * Adopt an existing AP by its MAC. The response's `ok` flag (default true) is returned.
     */
    suspend fun adoptAp(deviceId: Long, mac: String): ApiResult<Boolean> {
        // These parameters go in the query string, while registerAp sends a JSON body.
        val result = http("POST", query = mapOf("action" to "adopt_ap", "device_id" to "$deviceId", "mac" to mac))
        return when (result) {
            is ApiResult.Ok -> try { ApiResult.Ok(result.data.optBoolean("ok", true)) } catch (e: Exception) { ApiResult.Err("Couldn't read response: ${e.message}") }
            is ApiResult.Err -> result
        }
    }

    // ── Seller float ─

    /**
     * Fetch the float view, branching on the response shape:
     *  - with a `sellers` array → `{team_limit_tzs, sellers:[{seller_id|id, name, ...}]}` → [FloatView.Team].
     *  - otherwise → a float position (from `float` or the top level) plus `settlements:[...]` → [FloatView.Agent].
     */
    suspend fun float_(): ApiResult<FloatView> {
        val result = get("float")
        return when (result) {
            is ApiResult.Ok -> try {
                val p = result.data
                // The mere presence of a `sellers` key picks the team shape, even when the array
                // is empty.
                if (p.has("sellers")) {
                    // A missing or non-positive `seller_id` falls back to `id`, since optLong
                    // gives 0 for an absent key.
                    val sellers = objects(arr(p, "sellers")).map { s ->
                        SellerFloat(
                            id = s.optLong("seller_id").takeIf { it > 0 } ?: s.optLong("id"),
                            name = str(s, "name"),
                            position = FloatPosition.from(s)
                        )
                    }
                    ApiResult.Ok(FloatView.Team(TeamFloat(sellers = sellers, teamLimitTzs = money(p, "team_limit_tzs"))))
                } else {
                    // The position is read from a nested `float` object when present, otherwise
                    // from the top-level fields.
                    val position = FloatPosition.from(p.optJSONObject("float") ?: p)
                    // A blank `at` falls back to `created_at`, and a blank note or recorder
                    // becomes null.
                    val settlements = objects(arr(p, "settlements")).map { s ->
                        FloatSettlement(
                            amountTzs = money(s, "amount_tzs"),
                            at = str(s, "at").ifBlank { str(s, "created_at") },
                            status = str(s, "status"),
                            note = str(s, "note").takeIf { it.isNotBlank() },
                            recordedBy = str(s, "recorded_by").takeIf { it.isNotBlank() }
                        )
                    }
                    ApiResult.Ok(FloatView.Agent(AgentFloat(position = position, settlements = settlements)))
                }
            } catch (e: Exception) { ApiResult.Err("Couldn't read response: ${e.message}") }
            is ApiResult.Err -> result
        }
    }

    /**
     * Start a settle payment for [amountTzs], sent to [phone] when provided. Returns the new
     * order `id` (or `order_id` / `order`) for [settleStatus] polling.
     */
    suspend fun settleStart(amountTzs: Int, phone: String? = null): ApiResult<String> {
        val query = buildMap {
            put("action", "settle_start")
            put("amount_tzs", "$amountTzs")
            // A null or blank phone is left out of the query entirely.
            if (!phone.isNullOrBlank()) put("phone", phone)
        }
        val result = http("POST", query = query)
        // Tries `id`, then `order_id`, then `order`; if all are blank, an empty string comes back
        // as Ok.
        return when (result) {
            is ApiResult.Ok -> try { ApiResult.Ok(str(result.data, "id").ifBlank { str(result.data, "order_id") }.ifBlank { str(result.data, "order") }) } catch (e: Exception) { ApiResult.Err("Couldn't read response: ${e.message}") }
            is ApiResult.Err -> result
        }
    }

    /** Poll a settle payment order: `{status}` where `status=="CONFIRMED"` means paid. → true/false. */
    suspend fun settleStatus(id: String): ApiResult<Boolean> {
        val result = get("settle_status", mapOf("id" to id))
        // Only a case-insensitive "CONFIRMED" is true; any other or missing status gives false,
        // not an error.
        return when (result) {
            is ApiResult.Ok -> try { ApiResult.Ok(str(result.data, "status").equals("CONFIRMED", ignoreCase = true)) } catch (e: Exception) { ApiResult.Err("Couldn't read response: ${e.message}") }
            is ApiResult.Err -> result
        }
    }

    /**
     * Record cash a seller passed on → `{ok}`.
     */
    suspend fun sellerSettleCash(sellerId: Long, amountTzs: Int, note: String?): ApiResult<Boolean> {
        val result = http("POST", body = JSONObject().apply {
            put("action", "seller_settle_cash"); put("seller_id", sellerId); put("amount_tzs", amountTzs)
            if (note != null) put("note", note)
        })
        return when (result) {
            is ApiResult.Ok -> try { ApiResult.Ok(result.data.optBoolean("ok", true)) } catch (e: Exception) { ApiResult.Err("Couldn't read response: ${e.message}") }
            is ApiResult.Err -> result
        }
    }

}
