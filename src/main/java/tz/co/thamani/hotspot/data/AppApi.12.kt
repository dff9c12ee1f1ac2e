package tz.co.thamani.hotspot.data

import org.json.JSONArray
import org.json.JSONObject

class AppApi {

    /**
     * Optional fields are sent only when given, so a null device filter asks for all devices
     * rather than one with an empty id.
     */
    suspend fun sites(days: Int = 30, device: Long? = null): ApiResult<SitesUsage> {
        val params = buildMap {
            put("days", days.toString())
            if (device != null) put("device", device.toString())
        }
        // A response that fails to parse becomes an Err with the parser message, so callers see
        // only Ok or Err.
        return when (val r = get("sites", params)) {
            is ApiResult.Ok -> try {
                val d = r.data
                ApiResult.Ok(
                    SitesUsage(
                        days = d.optInt("days", days),
                        totalSightings = d.optLong("total_sightings"),
                        totalAppBytes = d.optLong("total_app_bytes"),
                        devicesReporting = d.optInt("devices_reporting"),
                        clientsOnlineNow = d.optInt("clients_online_now"),
                        // A blank note counts as absent.
                        note = if (d.isNull("note")) null else str(d, "note").ifBlank { null },
                        sources = objects(d.arr("sources")).map {
                            UsageSource(
                                type = str(it, "type"),
                                unit = str(it, "unit"),
                                devices = it.optInt("devices"),
                                vendor = str(it, "vendor"),
                            )
                        },
                        devices = objects(d.arr("devices")).map {
                            SiteDevice(
                                device = str(it, "device"),
                                deviceType = str(it, "device_type"),
                                family = str(it, "source"),
                                sightings = it.optLong("sightings"),
                                sessionBytes = it.optLong("session_bytes"),
                                clientsNow = it.takeUnless { f -> f.isNull("clients_now") }?.optInt("clients_now"),
                                liveSessionBytes = it.optLong("live_session_bytes"),
                                note = str(it, "note").ifBlank { null },
                                // Missing object, missing value and blank value all read as null.
                                usageCountedOn = it.optJSONObject("usage_counted_on")?.let { o -> str(o, "device") }
                                    ?.ifBlank { null },
                            )
                        },
                        categories = objects(d.arr("categories")).map {
                            UsageCategory(
                                key = str(it, "key"),
                                label = str(it, "label"),
                                sharePct = it.optDouble("share_pct", 0.0),
                                sightings = it.optLong("sightings"),
                                bytes = it.optJSONObject("bytes")?.optLong("total") ?: 0L,
                                bytesSharePct = it.optDouble("bytes_share_pct", 0.0),
                            )
                        },
                        topApps = objects(d.arr("top_apps")).map {
                            UsageApp(
                                app = str(it, "app"),
                                category = str(it, "category"),
                                vendorGroup = str(it, "vendor_group"),
                                totalBytes = it.optLong("total_bytes"),
                            )
                        },
                        topDomains = objects(d.arr("top_domains")).map {
                            UsageDomain(
                                domain = str(it, "domain"),
                                sightings = it.optLong("sightings"),
                                category = str(it, "category"),
                            )
                        },
                    )
                )
            } catch (e: Exception) {
                ApiResult.Err("Couldn't read response: ${e.message}")
            }
            is ApiResult.Err -> r
        }
    }

    suspend fun deviceJob(deviceId: Long, job: String): ApiResult<DeviceJobResult> =
        when (val r = http("POST", params = mapOf("action" to "device_job", "device_id" to deviceId.toString(), "job" to job))) {
            is ApiResult.Ok -> try {
                val d = r.data
                ApiResult.Ok(
                    DeviceJobResult(
                        jobId = d.optLong("job_id").toString(),
                        delivery = str(d, "delivery"),
                        detail = str(d, "detail").ifBlank { null },
                    )
                )
            } catch (e: Exception) {
                ApiResult.Err("Couldn't read response: ${e.message}")
            }
            is ApiResult.Err -> r
        }

    suspend fun unblock(voucherId: Long): ApiResult<Boolean> =
        when (val r = http("POST", params = mapOf("action" to "unblock", "voucher_id" to voucherId.toString()))) {
            is ApiResult.Ok -> try {
                // A success response without an "ok" field counts as true; only an explicit false
                // reports failure.
                ApiResult.Ok(r.data.optBoolean("ok", true))
            } catch (e: Exception) {
                ApiResult.Err("Couldn't read response: ${e.message}")
            }
            is ApiResult.Err -> r
        }

    suspend fun createSeller(
        fullName: String, email: String, phone: String, password: String,
        commissionPct: Double? = null, salesMode: String? = null,
        stockLimit: Int? = null, devices: List<Long>? = null,
        operatorId: Long? = null,
    ): ApiResult<Boolean> {
        // Sent as a JSON body, unlike the form-style params in the other calls.
        val body = JSONObject().apply {
            put("action", "create_seller")
            put("full_name", fullName); put("email", email); put("phone", phone); put("password", password)
            // Each optional field is left out entirely when null, rather than sent as JSON null.
            commissionPct?.let { put("commission_pct", it) }
            salesMode?.let { put("sales_mode", it) }
            stockLimit?.let { put("stock_limit", it) }
            // Device ids go out as a JSON array; an empty list is still sent as [].
            devices?.let { put("devices", JSONArray(it)) }
            operatorId?.let { put("operator_id", it) }
        }
        return when (val r = http("POST", body = body)) {
            is ApiResult.Ok -> try {
                ApiResult.Ok(r.data.optBoolean("ok", true))
            } catch (e: Exception) {
                ApiResult.Err("Couldn't read response: ${e.message}")
            }
            is ApiResult.Err -> r
        }
    }

}
