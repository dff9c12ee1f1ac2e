package tz.co.thamani.hotspot.data

import org.json.JSONObject

class AppApi {

    /** Sellable packages, optionally filtered by ?status=. */
    suspend fun packages(status: String? = null): ApiResult<List<PackageInfo>> {
        // Only a non-null status is sent; with no status the query is empty.
        val q = mapOf("status" to status).filterValues { it != null }.mapValues { it.value!! }
        return when (val r = get("packages", q)) {
            is ApiResult.Ok -> try {
                val d = r.data
                ApiResult.Ok(d.arr("packages").objects().map {
                    // active is always the negation of archived. deviceId is null when the key is
                    // absent or JSON null, and blank device and rate-limit strings become null.
                    PackageInfo(
                        id = it.optLong("id"),
                        name = it.str("name"),
                        priceTzs = it.money("price_tzs"),
                        durationMin = it.optInt("duration_minutes"),
                        deviceId = if (it.isNull("device_id") || !it.has("device_id")) null else it.optLong("device_id"),
                        deviceName = it.str("device").ifBlank { null },
                        unusedCount = it.optInt("unused_count"),
                        active = !it.optBoolean("archived", false),
                        rateLimit = it.str("rate_limit").ifBlank { null },
                        dataLimitMb = it.optInt("data_limit_mb"),
                        archived = it.optBoolean("archived", false),
                    )
                })
            } catch (e: Exception) {
                // Any parse failure discards the whole list and returns Err, never a partial
                // result.
                ApiResult.Err("Couldn't read response: ${e.message}")
            }
            is ApiResult.Err -> r
        }
    }

    /** Normal + demo vouchers in one. All filters optional; a blank search is ignored. */
    suspend fun vouchers(
        status: String? = null, device: Long? = null, packageId: Long? = null,
        search: String? = null, limit: Int = 200,
    ): ApiResult<VoucherPage> {
        // Only filters that were given are sent, a blank search is dropped, and limit is always
        // sent.
        val q = buildMap {
            status?.let { put("status", it) }
            device?.let { put("device", it.toString()) }
            packageId?.let { put("package", it.toString()) }
            if (!search.isNullOrBlank()) put("search", search)
            put("limit", limit.toString())
        }
        return when (val r = get("vouchers", q)) {
            is ApiResult.Ok -> try {
                val d = r.data
                val by = d.arr("by_package").objects().map {
                    VoucherPackageGroup(
                        packageId = it.optLong("package_id"),
                        packageName = it.str("package"),
                        priceTzs = it.money("price_tzs"),
                        total = it.optInt("total"),
                        unused = it.optInt("unused"),
                        active = it.optInt("active"),
                        expired = it.optInt("expired"),
                        blocked = it.optInt("blocked"),
                        unusedValueTzs = it.money("unused_value_tzs"),
                    )
                }
                // createdBy prefers seller and falls back to created_by, while soldById holds
                // created_by alone. minutesLeft is null when absent or JSON null, which keeps it
                // apart from 0.
                val vs = d.arr("vouchers").objects().map {
                    VoucherRow(
                        id = it.optLong("id"), code = it.str("code"),
                        status = it.str("status"), packageName = it.str("package"),
                        packageId = it.optLong("package_id"), priceTzs = it.money("price_tzs"),
                        deviceName = it.str("device"),
                        createdBy = it.str("seller").ifBlank { it.str("created_by") },
                        mine = it.optBoolean("mine", false),
                        isDemo = it.optBoolean("is_demo", false),
                        soldTo = it.str("sold_to").ifBlank { null },
                        createdAt = it.str("created_at"),
                        firstUsedAt = it.str("first_used_at").ifBlank { null },
                        expiresAt = it.str("expires_at"),
                        minutesLeft = if (it.has("minutes_left") && !it.isNull("minutes_left")) it.optInt("minutes_left") else null,
                        soldById = it.str("created_by").ifBlank { null },
                    )
                }
                ApiResult.Ok(VoucherPage(by, vs))
            } catch (e: Exception) {
                ApiResult.Err("Couldn't read response: ${e.message}")
            }
            is ApiResult.Err -> r
        }
    }

    /** Voucher sales since `since`, plus the seller summary when the response carries one. */
    suspend fun sales(since: String? = null, limit: Int = 100): ApiResult<SalesPage> {
        val q = buildMap {
            since?.let { put("since", it) }
            put("limit", limit.toString())
        }
        return when (val r = get("sales", q)) {
            is ApiResult.Ok -> try {
                val d = r.data
                val rows = d.arr("sales").objects().map { s ->
                    SaleRow(
                        paidAt = s.str("paid_at"),
                        amountTzs = s.money("amount_tzs"),
                        gateway = s.str("gateway"),
                        msisdn = s.str("msisdn"),
                        voucherCode = s.str("code"),
                        packageName = s.str("package"),
                        deviceName = s.str("device"),
                        seller = s.str("seller"),
                    )
                }
                // optJSONObject gives null when the key is absent or not an object; the page then
                // carries a null summary.
                val sm = d.optJSONObject("summary")
                val sum = sm?.let { parseSellerSummary(it) }
                ApiResult.Ok(SalesPage(rows, sum))
            } catch (e: Exception) {
                ApiResult.Err("Couldn't read response: ${e.message}")
            }
            is ApiResult.Err -> r
        }
    }

    /** Seller earnings, optional commission and per-status stock counts from a summary block. */
    private fun parseSellerSummary(sm: JSONObject): SellerSummary {
        val sl = sm.optJSONObject("sales") ?: JSONObject()
        // A missing commission block stays null, so every commission field comes out null rather
        // than zero; missing sales and stock blocks become empty objects, so their counts read as
        // defaults.
        val cm = sm.optJSONObject("commission")
        // The stock map gets one entry per status in VOUCHER_STATUSES, with 0 for any status the
        // block leaves out, so callers never see a missing key.
        val st = sm.optJSONObject("stock") ?: JSONObject()
        return SellerSummary(
            todayTzs = sl.money("today_tzs"),
            todayCashTzs = sl.money("today_cash_tzs"),
            todayCount = sl.optInt("today_count"),
            monthTzs = sl.money("month_tzs"),
            allTzs = sl.money("all_tzs"),
            monthCount = sl.optInt("month_count"),
            commissionPct = cm?.money("pct"),
            commissionTodayTzs = cm?.money("today_tzs"),
            commissionMonthTzs = cm?.money("month_tzs"),
            commissionAllTzs = cm?.money("all_tzs"),
            stock = VOUCHER_STATUSES.associateWith { s -> st.optInt(s, 0) },
        )
    }

}
