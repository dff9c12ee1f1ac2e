package tz.co.thamani.hotspot.data

import org.json.JSONObject

class AppApi {

    // ---- Payments ----

    /** Transactions, optionally filtered by status and start time. */
    suspend fun transactions(status: String? = null, since: String? = null, limit: Int): ApiResult<List<Transaction>> {
        // Only the filters that were given are sent. limit is always sent.
        val q = mutableMapOf<String, String>()
        if (status != null) q["status"] = status
        if (since != null) q["since"] = since
        q["limit"] = limit.toString()
        // An Err from the request is passed through unchanged. Only an Ok response is parsed.
        return when (val r = get("transactions", q)) {
            is ApiResult.Ok -> try {
                // The whole map runs inside the try, so one malformed entry turns the entire list
                // into an Err rather than dropping that entry.
                ApiResult.Ok(arr(r.data, "transactions").objects().map { o ->
                    Transaction(
                        id       = o.optLong("id"),
                        orderId  = o.str("order_id"),
                        amountTZS = money(o, "amount_tzs"),
                        status   = o.str("status"),
                        gateway  = o.str("gateway"),
                        msisdn   = o.str("msisdn"),
                        createdAt = o.str("created_at"),
                        pkg      = o.str("package"),
                        // Prefer the readable label, fall back to the raw reason
                        failReason = o.str("fail_label")?.takeIf { it.isNotBlank() }
                            ?: o.str("fail_reason")?.takeIf { it.isNotBlank() },
                    )
                })
            } catch (e: Exception) {
                ApiResult.Err("Couldn't read response: ${e.message}")
            }
            is ApiResult.Err -> r
        }
    }

    // ---- Sessions ----

    /** Currently connected sessions. */
    suspend fun online(): ApiResult<List<OnlineSession>> =
        when (val r = get("online")) {
            is ApiResult.Ok -> try {
                // A since value that isn't a number becomes 0. minutes_left is null when the key
                // is missing or JSON null, so "unknown" stays distinct from 0 minutes left.
                ApiResult.Ok(arr(r.data, "sessions").objects().map { s ->
                    OnlineSession(
                        username      = s.str("voucher"),
                        since         = s.str("since", "0")?.toLongOrNull() ?: 0L,
                        minutesLeft   = if (s.has("minutes_left") && !s.isNull("minutes_left")) s.optInt("minutes_left") else null,
                        clientMac     = s.str("client_mac"),
                        clientIp      = s.str("ip"),
                        uploadBytes   = s.optLong("up_bytes"),
                        downloadBytes = s.optLong("down_bytes"),
                        device        = s.str("device"),
                        source        = s.str("source"),
                    )
                })
            } catch (e: Exception) {
                ApiResult.Err("Couldn't read response: ${e.message}")
            }
            is ApiResult.Err -> r
        }

    /** Registered devices with their status. */
    suspend fun devices(): ApiResult<List<Device>> = when (val r = get("devices")) {
        is ApiResult.Ok -> try {
            // Blank text fields become null. active_users is null when missing or JSON null.
            // placeId and placeName are both null when there is no place object.
            ApiResult.Ok(arr(r.data, "devices").objects().map { d ->
                Device(
                    id          = d.optLong("id"),
                    name        = d.str("name"),
                    deviceKey   = d.str("device_key"),
                    type        = d.str("type"),
                    operator    = d.str("operator"),
                    online      = d.optBoolean("online"),
                    lastCheckin = d.str("last_checkin"),
                    activeUsers = if (d.has("active_users") && !d.isNull("active_users")) d.optInt("active_users") else null,
                    uptime      = d.str("uptime")?.takeIf { it.isNotBlank() },
                    cpuLoad     = d.str("cpu_load")?.takeIf { it.isNotBlank() },
                    rosVersion  = d.str("ros_version")?.takeIf { it.isNotBlank() },
                    agentVersion = d.str("agent_version")?.takeIf { it.isNotBlank() },
                    capabilities = DeviceCapabilities.from(d.optJSONObject("capabilities")),
                    model       = d.str("model")?.takeIf { it.isNotBlank() },
                    placeId     = d.optJSONObject("place")?.optLong("id"),
                    placeName   = d.optJSONObject("place")?.str("name")?.takeIf { it.isNotBlank() },
                    captive     = Captive.from(d.optJSONObject("captive")),
                )
            })
        } catch (e: Exception) {
            ApiResult.Err("Couldn't read response: ${e.message}")
        }
        is ApiResult.Err -> r
    }

    /**
     * Builds a Device exactly as devices() does field by field, so a change to either mapping must
     * be made in both or the two will disagree.
     */
    private fun parseDevice(d: JSONObject) = Device(
        id          = d.optLong("id"),
        name        = d.str("name"),
        deviceKey   = d.str("device_key"),
        type        = d.str("type"),
        operator    = d.str("operator"),
        online      = d.optBoolean("online"),
        lastCheckin = d.str("last_checkin"),
        activeUsers = if (d.has("active_users") && !d.isNull("active_users")) d.optInt("active_users") else null,
        uptime      = d.str("uptime")?.takeIf { it.isNotBlank() },
        cpuLoad     = d.str("cpu_load")?.takeIf { it.isNotBlank() },
        rosVersion  = d.str("ros_version")?.takeIf { it.isNotBlank() },
        agentVersion = d.str("agent_version")?.takeIf { it.isNotBlank() },
        capabilities = DeviceCapabilities.from(d.optJSONObject("capabilities")),
        model       = d.str("model")?.takeIf { it.isNotBlank() },
        placeId     = d.optJSONObject("place")?.optLong("id"),
        placeName   = d.optJSONObject("place")?.str("name")?.takeIf { it.isNotBlank() },
        captive     = Captive.from(d.optJSONObject("captive")),
    )

    /** All places of the account. */
    suspend fun places(): ApiResult<List<Place>> =
        when (val r = get("places")) {
            is ApiResult.Ok -> try {
                // Each entry is parsed by Place.from. Any exception it throws becomes the same
                // "Couldn't read response" Err.
                ApiResult.Ok(arr(r.data, "places").objects().map { Place.from(it) })
            } catch (e: Exception) {
                ApiResult.Err("Couldn't read response: ${e.message}")
            }
            is ApiResult.Err -> r
        }

}
