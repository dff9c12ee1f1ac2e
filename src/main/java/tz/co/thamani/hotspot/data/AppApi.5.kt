package tz.co.thamani.hotspot.data

import org.json.JSONObject

class AppApi {

    suspend fun updatePlace(
        id: Long, name: String?, location: String?, notes: String?,
        lat: Double?, lng: Double?
    ): ApiResult<Boolean> {
        // Null arguments are left out of the body rather than written as JSON null, so only the
        // fields that were given are sent.
        val body = JSONObject().apply {
            put("action", "update_place")
            put("id", id)
            name?.let { put("name", it) }
            location?.let { put("location", it) }
            notes?.let { put("notes", it) }
            // send coordinates only when both are present
            if (lat != null && lng != null) {
                put("lat", lat); put("lng", lng)
            }
        }
        // A reply with no "ok" field counts as success, because optBoolean defaults to true here.
        // Only an explicit false reports failure. The other Boolean calls below read the reply the
        // same way.
        return when (val r = http("POST", body = body)) {
            is ApiResult.Ok -> try { ApiResult.Ok(r.data.optBoolean("ok", true)) }
                catch (e: Exception) { ApiResult.Err("Couldn't read response: ${e.message}") }
            is ApiResult.Err -> r
        }
    }

    /**
     * This call sends its parameters in the query string, with the ids as decimal text, instead of
     * in a JSON body. placeDevice does the same.
     */
    suspend fun deletePlace(id: Long): ApiResult<Boolean> =
        when (val r = http("POST", query = mapOf("action" to "delete_place", "id" to id.toString()))) {
            is ApiResult.Ok -> try { ApiResult.Ok(r.data.optBoolean("ok", true)) }
                catch (e: Exception) { ApiResult.Err("Couldn't read response: ${e.message}") }
            is ApiResult.Err -> r
        }

    suspend fun placeDevice(deviceId: Long, placeId: Long): ApiResult<Boolean> =
        when (val r = http("POST", query = mapOf("action" to "place_device", "device_id" to deviceId.toString(),
            "place_id" to placeId.toString()))) {
            is ApiResult.Ok -> try { ApiResult.Ok(r.data.optBoolean("ok", true)) }
                catch (e: Exception) { ApiResult.Err("Couldn't read response: ${e.message}") }
            is ApiResult.Err -> r
        }


    // Provision a new hotspot device. Returns its generated device key and
    // RADIUS secret (null when the secret is blank).
    suspend fun createDevice(
        name: String, type: String?, model: String?, placeId: Long?,
        nasIp: String?, operatorId: Long? = null
    ): ApiResult<NewDevice> {
        val body = JSONObject().apply {
            put("action", "create_device")
            put("name", name)
            type?.let { put("type", it) }
            model?.let { put("model", it) }
            // A zero or negative place id is omitted, so the device is created without a place
            // instead of being linked to id 0.
            if (placeId != null && placeId > 0) put("place_id", placeId)
            // A blank NAS address is dropped rather than sent as an empty string.
            if (!nasIp.isNullOrBlank()) put("nas_ip", nasIp)
            if (operatorId != null) put("operator_id", operatorId)
        }
        return when (val r = http("POST", body = body)) {
            is ApiResult.Ok -> try {
                val d = r.data
                // A blank radius_secret becomes null, so callers check for null instead of an
                // empty string.
                ApiResult.Ok(NewDevice(
                    deviceKey = d.str("device_key"),
                    radiusSecret = d.str("radius_secret").ifBlank { null },
                ))
            } catch (e: Exception) { ApiResult.Err("Couldn't read response: ${e.message}") }
            is ApiResult.Err -> r
        }
    }

    // Bind a physical AP (by serial) to a Place.
    suspend fun placeAp(sn: String, placeId: Long): ApiResult<Boolean> =
        when (val r = http("POST", query = mapOf("action" to "place_ap", "sn" to sn,
            "place_id" to placeId.toString()))) {
            is ApiResult.Ok -> try { ApiResult.Ok(r.data.optBoolean("ok", true)) }
                catch (e: Exception) { ApiResult.Err("Couldn't read response: ${e.message}") }
            is ApiResult.Err -> r
        }

    // Request an AP sync for a device. Returns ok, or the error.
    suspend fun syncAps(deviceId: Long): ApiResult<Boolean> =
        when (val r = http(
            "POST", query = mapOf("action" to "sync_aps", "device_id" to deviceId.toString()),
        )) {
            is ApiResult.Ok -> try { ApiResult.Ok(r.data.optBoolean("ok", true)) }
                catch (e: Exception) { ApiResult.Err("Couldn't read response: ${e.message}") }
            is ApiResult.Err -> r
        }

}
