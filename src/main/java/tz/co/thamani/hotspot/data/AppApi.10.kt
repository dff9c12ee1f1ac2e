package tz.co.thamani.hotspot.data

class AppApi {

    // Analysis report over `days`, optionally limited to one device.
suspend fun insights(days: Int, device: Long?): ApiResult<Insights> {
        // The days parameter is always sent. The device parameter is added only when a device is
        // given, so null means all devices.
        val params = mutableMapOf("days" to days.toString())
        if (device != null) params["device"] = device.toString()
        return when (val r = get("insights", params)) {
            is ApiResult.Ok -> try {
                val d = r.data
                // A missing peak_window object leaves all three peak fields null. A missing
                // customers or trials object makes its counts 0 instead.
                val peak = d.optJSONObject("peak_window")
                val cust = d.optJSONObject("customers")
                val tr = d.optJSONObject("trials")
                // If the response has no days value, the requested days is reported back.
                ApiResult.Ok(
                    Insights(
                        days = d.optInt("days", days),
                        daily = d.arr("daily").objects().map {
                            InsightDay(it.str("day"), it.optInt("purchases"),
                                it.money("revenue_tzs"), it.money("cash_tzs"))
                        },
                        peakFromHour = peak?.optInt("from_hour"),
                        peakToHour = peak?.optInt("to_hour"),
                        peakSharePct = peak?.optInt("share_pct"),
                        topPackages = d.arr("top_packages").objects().map {
                            InsightPackage(it.str("name"), it.optInt("purchases"), it.money("revenue_tzs"))
                        },
                        byDevice = d.arr("by_device").objects().map {
                            InsightDevice(it.str("device"), it.optInt("purchases"),
                                it.money("revenue_tzs"), it.optInt("customers"))
                        },
                        customersWithPhone = cust?.optInt("with_phone") ?: 0,
                        repeatCustomers = cust?.optInt("repeat") ?: 0,
                        repeatPct = cust?.optInt("repeat_pct") ?: 0,
                        trialsGranted = tr?.optInt("granted") ?: 0,
                        trialsConverted = tr?.optInt("converted") ?: 0,
                        conversionPct = tr?.optInt("conversion_pct") ?: 0,
                        roamingCustomers = d.optInt("roaming_customers"),
                        topCustomers = d.arr("top_customers").objects().map {
                            TopCustomer(it.str("msisdn"), it.optInt("purchases"),
                                it.money("spend_tzs"), it.str("last_seen"))
                        },
                        findings = run {
                            // Findings are read by index with optString, so each entry comes back
                            // as a string whatever its JSON type.
                            val a = d.arr("findings")
                            (0 until a.length()).map { a.optString(it) }
                        },
                    )
                )
            } catch (e: Exception) {
                // Any exception thrown while mapping the body becomes an Err. Callers never see a
                // partly built Insights.
                ApiResult.Err("Couldn't read response: ${e.message}")
            }
            is ApiResult.Err -> r
        }
    }

suspend fun customer(msisdn: String): ApiResult<CustomerHistory> =
        when (val r = get("customer", mapOf("msisdn" to msisdn))) {
            is ApiResult.Ok -> try {
                val d = r.data
                // If the response has no msisdn, the number that was asked for is used.
                ApiResult.Ok(
                    CustomerHistory(
                        d.str("msisdn", msisdn),
                        d.optInt("purchases"),
                        d.money("total_spent_tzs"),
                        d.arr("history").objects().map {
                            // A blank code or voucher_status becomes null, so a purchase without a
                            // voucher carries no empty strings.
                            CustomerPurchase(
                                it.str("order_id"), it.money("amount_tzs"), it.str("gateway"),
                                it.str("status"), it.str("created_at"), it.str("package"),
                                it.str("device"), it.str("code").ifBlank { null },
                                it.str("voucher_status").ifBlank { null }
                            )
                        }
                    )
                )
            } catch (e: Exception) {
                // A mapping failure becomes an Err. Transport errors from get pass through
                // unchanged in the other branch.
                ApiResult.Err("Couldn't read response: ${e.message}")
            }
            is ApiResult.Err -> r
        }

/** Unresolved payments. */
suspend fun pending(): ApiResult<List<PendingPayment>> =
        when (val r = get("pending")) {
            is ApiResult.Ok -> try {
                val d = r.data
                ApiResult.Ok(
                    d.arr("pending").objects().map {
                        PendingPayment(
                            it.str("order_id"), it.money("amount_tzs"), it.str("gateway"),
                            it.str("msisdn"), it.str("created_at"), it.str("package")
                        )
                    }
                )
            } catch (e: Exception) {
                // One malformed entry fails the whole list rather than being skipped.
                ApiResult.Err("Couldn't read response: ${e.message}")
            }
            is ApiResult.Err -> r
        }

/** Live feed since [since]; null leaves the parameter out. */
suspend fun events(since: String? = null): ApiResult<EventsFeed> =
        when (val r = get("events", if (since != null) mapOf("since" to since) else emptyMap())) {
            is ApiResult.Ok -> try {
                // The parsed now value can be passed back as since on the next call. Without
                // since, no since parameter is sent.
                val d = r.data
                ApiResult.Ok(
                    EventsFeed(
                        now = d.optLong("now"),
                        sales = d.arr("sales").objects().map {
                            SaleEvent(it.str("code"), it.str("at"), it.str("package"),
                                it.str("device"), it.str("seller"))
                        },
                        activations = d.arr("activations").objects().map {
                            ActivationEvent(it.str("code"), it.str("at"), it.str("package"),
                                it.str("device"), it.str("seller"))
                        },
                        stock = d.arr("stock_generated").objects().map {
                            StockEvent(it.str("seller"), it.str("package"), it.optInt("count"), it.str("at"))
                        },
                        devices = d.arr("device_status").objects().map {
                            // Device ids come back as Long, matching the device filter type in
                            // insights.
                            DeviceSnapshot(it.optLong("id"), it.str("name"),
                                it.optBoolean("online"), it.str("last_checkin"))
                        },
                    )
                )
            } catch (e: Exception) {
                ApiResult.Err("Couldn't read response: ${e.message}")
            }
            is ApiResult.Err -> r
        }
}
