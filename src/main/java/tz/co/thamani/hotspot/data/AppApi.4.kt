package tz.co.thamani.hotspot.data

import org.json.JSONObject

class AppApi {

    suspend fun place(id: Long, days: Int): ApiResult<PlaceDetail> =
        when (val r = get("place", mapOf("id" to id.toString(), "days" to days.toString()))) {
            is ApiResult.Ok -> try {
                // Any parse failure, such as a missing "place" object, becomes an Err instead of
                // throwing, so callers only ever see an ApiResult.
                val d = r.data
                val usage = d.optJSONObject("usage")
                ApiResult.Ok(PlaceDetail(
                    Place.from(d.getJSONObject("place")),
                    arr(d, "devices").objects().map { parseDevice(it) },
                    arr(d, "access_points").objects().map { parseAp(it) },
                    arr(d, "public_ips").let { a -> (0 until a.length()).map { a.optString(it) } },
                    // portal_conflict may be a JSON object (warning/message) or
                    // a plain string — surface a readable line either way.
                    when (val pc = d.opt("portal_conflict")) {
                        is String -> pc.takeIf { it.isNotBlank() && it != "null" }
                        is org.json.JSONObject -> pc.str("message").ifBlank { pc.str("warning") }
                            .ifBlank { pc.str("note") }.takeIf { it.isNotBlank() }
                        else -> null
                    },
                    usage = usage?.let {
                        // When the usage object omits "days", the requested days are used; a
                        // missing usage object leaves usage null.
                        PlaceUsage(
                            days = it.optInt("days", days),
                            sessions = it.optInt("sessions"),
                            customers = it.optInt("customers"),
                            sessionBytes = it.optLong("session_bytes"),
                            revenueTzs = it.money("revenue_tzs"),
                        )
                    },
                ))
            } catch (e: Exception) { ApiResult.Err("Couldn't read response: ${e.message}") }
            is ApiResult.Err -> r
        }

    suspend fun accessPoints(device: Long): ApiResult<List<AccessPoint>> =
        when (val r = get("access_points", mapOf("device" to device.toString()))) {
            is ApiResult.Ok -> try {
                // As in place(), a malformed item list turns into an Err, not an exception.
                ApiResult.Ok(arr(r.data, "access_points").objects().map { parseAp(it) })
            } catch (e: Exception) { ApiResult.Err("Couldn't read response: ${e.message}") }
            is ApiResult.Err -> r
        }

    /**
     * place_id reads as null both when the key is absent and when it is JSON null, because isNull
     * covers both; blank place and adoption strings also become null.
     */
    private fun parseAp(a: JSONObject) = AccessPoint(
        sn = a.str("sn"), mac = a.str("mac"), name = a.str("name"),
        model = a.str("model"), role = a.str("role"), firmware = a.str("firmware"),
        online = a.optBoolean("online"),
        // The client count is optional; absent or null gives null.
        clients = if (a.has("clients") && !a.isNull("clients")) a.optInt("clients") else null,
        localIp = a.str("local_ip"),
        placeId = if (a.isNull("place_id")) null else a.optLong("place_id"),
        place = a.str("place").ifBlank { null },
        adoption = a.str("adoption").ifBlank { null },
        vendor = a.str("vendor"),
    )

    suspend fun wifi(device: Long): ApiResult<WifiProject> =
        when (val r = get("wifi", mapOf("device" to device.toString()))) {
            is ApiResult.Ok -> try {
                val d = r.data
                // A missing portal_binding_known reads as false, and a blank note becomes null.
                ApiResult.Ok(WifiProject(
                    networks = arr(d, "networks").objects().map { n ->
                        WifiNetwork(
                            ssidId = n.optLong("ssid_id"),
                            name = n.str("name"),
                            state = n.str("state"),
                            encryption = n.str("encryption"),
                            hidden = n.optBoolean("hidden"),
                        )
                    },
                    portalBindingKnown = d.optBoolean("portal_binding_known"),
                    note = d.str("note").ifBlank { null },
                ))
            } catch (e: Exception) { ApiResult.Err("Couldn't read response: ${e.message}") }
            is ApiResult.Err -> r
        }

    /** Create a place. Coordinates are sent only when both lat and lng are given. */
    suspend fun createPlace(
        name: String, location: String?, notes: String?,
        lat: Double?, lng: Double?, operatorId: Long? = null,
    ): ApiResult<Boolean> {
        // Null optional arguments are left out of the body instead of being sent as empty values.
        val body = JSONObject().apply {
            put("action", "create_place"); put("name", name)
            location?.let { put("location", it) }
            notes?.let { put("notes", it) }
            if (lat != null && lng != null) { put("lat", lat); put("lng", lng) }
            operatorId?.let { put("operator_id", it) }
        }
        // A response without a boolean "ok" field counts as success; only an explicit false gives
        // Ok(false).
        return when (val r = http("POST", body = body)) {
            is ApiResult.Ok -> try { ApiResult.Ok(r.data.optBoolean("ok", true)) }
            catch (e: Exception) { ApiResult.Err("Couldn't read response: ${e.message}") }
            is ApiResult.Err -> r
        }
    }

}
