/*
 * Sends each mobile API request, parses the JSON reply into an app model and returns it inside an
 * ApiResult. Every call goes through http, either directly or through get. http builds the URL
 * from the session base path or from a full URL, adds the Session bearer token when asked to,
 * writes an optional form or JSON body, and turns the status code and the reply's ok and error
 * fields into Ok or Err. A 401 calls session.clear() and onAuthFailure before the Err is returned,
 * so this Session state is shared by every call on the instance. Most public methods then map the
 * Ok payload inside a try block, so a missing key or a wrong type becomes an Err instead of an
 * exception.
 */
package tz.co.thamani.hotspot.data

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client for the mobile API (?q=...).
 *
 * Each call returns [ApiResult]; a non-JSON body or a transport failure is
 * reported as [ApiResult.Err] instead of throwing.
 */
class AppApi(private val session: Session) {

    /** Called whenever a request comes back 401 (session invalid/expired). */
    var onAuthFailure: (() -> Unit)? = null

    /**
     * Only the values are URL-encoded, in UTF-8; the keys are inserted as they are, so every key
     * passed here must already be URL-safe. Example: mapOf("q" to "me", "search" to "a b") gives
     * q=me&search=a+b, because URLEncoder turns a space into a plus sign. An empty map gives an
     * empty string, and the caller then appends nothing.
     */
    private fun encode(params: Map<String, String>): String =
        params.entries.joinToString("&") { (k, v) ->
            "$k=${URLEncoder.encode(v, "UTF-8")}"
        }

    /**
     * Runs the blocking connection on Dispatchers.IO, so callers may start it from any coroutine
     * context. When both form and json are given, only form is sent. auth = false sends no token
     * even if the user is signed in. The result is Ok only for a JSON object reply that carries
     * ok:true and is not a 401, 402 or subscription_expired reply; every other outcome, including
     * thrown exceptions, comes back as Err.
     */
    private suspend fun http(
        method: String,
        query: Map<String, String> = emptyMap(),
        form: Map<String, String>? = null,
        json: JSONObject? = null,
        auth: Boolean = true,
        fullUrl: String? = null,
    ): ApiResult<JSONObject> = withContext(Dispatchers.IO) {
        // fullUrl replaces the whole base, including the /api/v1/ path. checkPayment passes one
        // that already carries ?order=..., which is why the next line checks for an existing
        // question mark.
        val base = fullUrl ?: "${session.baseUrl}/api/v1/"
        // Example: with the default base and query q=me the URL becomes .../api/v1/?q=me; with a
        // fullUrl ending in ?order=42 it becomes ...?order=42&q=me.
        val sep = if (base.contains("?")) "&" else "?"
        val url = base + (if (query.isNotEmpty()) "$sep${encode(query)}" else "")
        try {
            // A malformed URL or a scheme whose connection is not an HttpURLConnection throws
            // here, and the outer catch turns that into the "Couldn't reach the server" Err.
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = method
                doInput = true
                // The connect and read timeouts are 15 seconds each; a timeout surfaces as an
                // exception and is caught by the outer catch.
                connectTimeout = 15_000
                readTimeout = 15_000
                // HttpURLConnection follows redirects only within the same protocol, so a redirect
                // from http to https is not followed.
                instanceFollowRedirects = true
                // Without sign-in no Authorization header is sent, even when auth is requested.
                if (auth && session.isSignedIn) {
                    // The token is read from Session at send time, so a token set or cleared
                    // between calls is picked up on the next request.
                    setRequestProperty("Authorization", "Bearer ${session.token}")
                }
                // Content-Type has to be set before outputStream is opened, because opening the
                // stream sends the request headers. doOutput must be true for a body to be written
                // at all.
                if (form != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                    // Kotlin's toByteArray() encodes as UTF-8, which matches the UTF-8 URL
                    // encoding done in encode.
                    outputStream.use { it.write(encode(form).toByteArray()) }
                } else if (json != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                    outputStream.use { it.write(json.toString().toByteArray()) }
                }
            }
            // This line blocks until the server answers or the read timeout fires, and it sends
            // the request if the body write has not already done so.
            val code = conn.responseCode
            val body = try {
                // For codes of 400 and above, inputStream throws, so the body is read from
                // errorStream instead. errorStream can be null, and that gives an empty body.
                if (code >= 400) conn.errorStream?.bufferedReader()?.use { it.readText() } ?: ""
                else conn.inputStream.bufferedReader().use { it.readText() }
            } catch (e: Exception) {
                ""
            } finally {
                // Runs after the body has been read or the read has failed, so the connection is
                // released on both paths before any parsing starts.
                conn.disconnect()
            }
            // Leading whitespace is dropped so a JSON object preceded by blank lines still passes
            // the brace check below.
            val trimmed = body.trimStart()
            // Only a body whose first non-blank character is { is parsed. An empty body or a
            // top-level JSON array also goes down this branch.
            if (!trimmed.startsWith("{")) {
                // Not JSON: a captive-portal/HTML intercept, a gateway error page, or empty.
                val msg = when (code) {
                    // A 401 is treated as the end of the session even when its body is not JSON:
                    // the Session is cleared and the listener runs before the message is returned.
                    401 -> { session.clear(); onAuthFailure?.invoke(); "Your session ended. Please sign in again." }
                    402 -> "Your subscription has expired. Contact your administrator."
                    in 500..599 -> "Server error ($code). Please try again."
                    else -> "No response from the server. Check your connection, or sign in to the network ($method $url)."
                }
                // unauthorized is set only for 401. Other codes, such as a 200 HTML page, give the
                // generic message that includes the method and URL.
                return@withContext ApiResult.Err(msg, unauthorized = code == 401)
            }
            // A body that starts with { but is not valid JSON makes JSONObject throw. The outer
            // catch then reports it as "Couldn't reach the server".
            val reply = JSONObject(trimmed)
            // The order of checks matters. 401 comes first, then 402 or subscription_expired, then
            // the ok flag. Apart from 401 and 402 the status code is not consulted, so a JSON
            // reply with ok:true counts as Ok whatever its code. A reply with no ok flag, or
            // ok:false, gives an Err that carries the server's error text or "Request failed (HTTP
            // code)".
            when {
                code == 401 -> {
                    session.clear()
                    onAuthFailure?.invoke()
                    ApiResult.Err("Your session ended. Please sign in again.", unauthorized = true)
                }
                // subscription_expired:true in an otherwise normal reply also produces an Err,
                // using the server's error text when it has one.
                code == 402 || reply.optBoolean("subscription_expired", false) ->
                    ApiResult.Err(reply.optString("error", "Your subscription has expired."), false)
                reply.optBoolean("ok", false) -> ApiResult.Ok(reply)
                else -> ApiResult.Err(reply.optString("error", "Request failed (HTTP $code)."), false)
            }
        } catch (e: Exception) {
            // Catches connection failures, timeouts and JSON parse errors alike and puts the
            // exception message into the text shown to the user.
            ApiResult.Err("Couldn't reach the server: ${e.message}", false)
        }
    }

    /**
     * Puts q=<name> first and then the caller's params. Because of how Map plus works, a params
     * entry keyed "q" would replace the name.
     */
    private suspend fun get(q: String, params: Map<String, String> = emptyMap()) =
        http("GET", query = mapOf("q" to q) + params)

    /**
     * Applies fn only to an Ok payload. An exception thrown by fn becomes an Err with the
     * "Couldn't read response" text, and an Err from http is passed on unchanged.
     */
    private fun <T> map(r: ApiResult<JSONObject>, fn: (JSONObject) -> T): ApiResult<T> = when (r) {
        is ApiResult.Ok -> try { ApiResult.Ok(fn(r.data)) } catch (e: Exception) {
            // This catches parse errors such as a missing required key (getString, getJSONObject)
            // or a wrong value type.
            ApiResult.Err("Couldn't read response: ${e.message}")
        }
        is ApiResult.Err -> r
    }

    // ── App auth ───────────────────────────────────────────────────

    suspend fun login(loginId: String, password: String, deviceLabel: String): ApiResult<LoginResult> =
        map(
            http(
                "POST",
                form = mapOf("action" to "login", "login" to loginId, "password" to password, "device" to deviceLabel),
                auth = false,
            ),
        ) { j ->
            LoginResult(
                token = j.getString("token"),
                expiresInDays = j.optInt("expires_in_days", 45),
                account = Account.from(j.getJSONObject("account")),
            )
        }

    /**
     * http returns Ok only when the reply has ok:true. optBoolean("ok", true) therefore yields
     * true on every Ok, here and in the other actions below that return Boolean.
     */
    suspend fun logout(): ApiResult<Boolean> =
        map(http("POST", form = mapOf("action" to "logout"))) { it.optBoolean("ok", true) }

    // ── Identity & app version ─────────────────────────────────────

    suspend fun me(): ApiResult<Account> = map(get("me")) { j ->
        val acctJson = if (j.has("account")) j.getJSONObject("account") else j
        // `wifi_login_url` sits outside the account object, so it is read from
        // the top-level response and passed into Account.from() explicitly.
        Account.from(acctJson, str(j, "wifi_login_url").ifBlank { null })
    }

    /**
     * Sent with auth = false, so this works before sign-in. A reply without a release object gives
     * Ok(null), not an Err.
     */
    suspend fun appVersion(): ApiResult<AppRelease?> = map(
        http("GET", query = mapOf("q" to "app_version"), auth = false),
    ) { j ->
        j.optJSONObject("release")?.let { r ->
            AppRelease(
                versionName = str(r, "version_name"),
                versionCode = r.optInt("version_code"),
                notes = str(r, "notes").ifBlank { null },
                url = str(r, "url"),
                sizeBytes = r.optLong("size_bytes"),
                minAndroid = str(r, "min_android").ifBlank { null },
                publishedAt = str(r, "published_at").ifBlank { null },
            )
        }
    }

    // ── Summary ────────────────────────────────────────────────────

    suspend fun summary(): ApiResult<Summary> = map(get("summary")) { j ->
        if (j.has("sales") && !j.has("collections")) {
            // The reply's shape picks the variant: sales present with no collections gives Seller,
            // and any other shape gives Ops.
            val sales = j.getJSONObject("sales")
            val comm = j.optJSONObject("commission")
            // A missing stock object becomes an empty one, so each status in VOUCHER_STATUSES gets
            // a count of 0 instead of failing the call.
            val stock = j.optJSONObject("stock") ?: JSONObject()
            // The four commission fields are null together when the reply has no commission
            // object, and set together when it has one.
            Summary.Seller(
                SellerSummary(
                    todayTzs = money(sales, "today_tzs"),
                    todayCashTzs = money(sales, "today_cash_tzs"),
                    todayCount = sales.optInt("today_count"),
                    monthTzs = money(sales, "month_tzs"),
                    allTzs = money(sales, "all_tzs"),
                    monthCount = sales.optInt("month_count"),
                    commissionPct = comm?.let { money(it, "pct") },
                    commissionTodayTzs = comm?.let { money(it, "today_tzs") },
                    commissionMonthTzs = comm?.let { money(it, "month_tzs") },
                    commissionAllTzs = comm?.let { money(it, "all_tzs") },
                    stock = VOUCHER_STATUSES.associateWith { stock.optInt(it, 0) },
                ),
            )
        } else {
            // getJSONObject throws when collections is missing, and map turns that into an Err. So
            // a reply with neither sales nor collections fails here.
            val c = j.getJSONObject("collections")
            // Missing vouchers or devices objects become empty, so their counts read as 0.
            val v = j.optJSONObject("vouchers") ?: JSONObject()
            val d = j.optJSONObject("devices") ?: JSONObject()
            Summary.Ops(
                OpsSummary(
                    todayTzs = money(c, "today_tzs"),
                    monthTzs = money(c, "month_tzs"),
                    monthCashTzs = money(c, "month_cash_tzs"),
                    pending = c.optInt("pending"),
                    voucherStock = VOUCHER_STATUSES.associateWith { v.optInt(it, 0) },
                    activatedToday = j.optInt("activated_today"),
                    devicesOnline = d.optInt("online"),
                    devicesTotal = d.optInt("total"),
                ),
            )
        }
    }

    /** Sellable packages, optionally filtered by ?status=. */
    suspend fun packages(status: String? = null): ApiResult<List<PackageInfo>> {
        // Drops a null status so that no status= parameter is sent. The !! is safe after that
        // filter. Example: status = null gives an empty map and the request is just q=packages.
        val q = mapOf("status" to status).filterValues { it != null }.mapValues { it.value!! }
        // The mapping is done inline rather than through map, and its catch produces the same
        // "Couldn't read response" Err.
        return when (val r = get("packages", q)) {
            is ApiResult.Ok -> try {
                // Each element of the packages array becomes one PackageInfo, in the order the
                // server sent them.
                ApiResult.Ok(r.data.arr("packages").objects().map {
                    // deviceId is null when device_id is absent or JSON null. active is always the
                    // inverse of archived, and both come from the same archived key, which
                    // defaults to false.
                    PackageInfo(
                        id = it.optLong("id"),
                        name = it.str("name"),
                        priceTzs = it.money("price_tzs"),
                        durationMinutes = it.optInt("duration_minutes"),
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
                // Any exception thrown while building the list turns the whole call into an Err;
                // no partial list is returned.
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
        // limit is always sent, 200 by default. device and packageId are sent as text under the
        // keys device and package. A null or blank search is left out.
        val q = buildMap {
            status?.let { put("status", it) }
            device?.let { put("device", it.toString()) }
            packageId?.let { put("package", it.toString()) }
            if (!search.isNullOrBlank()) put("search", search)
            put("limit", limit.toString())
        }
        // The reply carries two arrays, by_package and vouchers, which are parsed separately into
        // one VoucherPage.
        return when (val r = get("vouchers", q)) {
            is ApiResult.Ok -> try {
                val d = r.data
                // Each group gives per-status counts and the unused value for one package.
                val by = d.arr("by_package").objects().map {
                    VoucherPackageGroup(
                        packageId = it.optLong("package_id"),
                        pkg = it.str("package"),
                        priceTzs = it.money("price_tzs"),
                        total = it.optInt("total"),
                        unused = it.optInt("unused"),
                        active = it.optInt("active"),
                        expired = it.optInt("expired"),
                        blocked = it.optInt("blocked"),
                        unusedValueTzs = it.money("unused_value_tzs"),
                    )
                }
                // seller prefers seller and falls back to created_by, while createdBy holds
                // created_by alone. minutesLeft is null when absent or JSON null, which keeps it
                // apart from 0.
                val vs = d.arr("vouchers").objects().map {
                    // Fields with ifBlank { null } turn an empty text value into null, so the UI
                    // can tell a missing value from an empty one.
                    VoucherRow(
                        id = it.optLong("id"), code = it.str("code"),
                        status = it.str("status"), pkg = it.str("package"),
                        packageId = it.optLong("package_id"), priceTzs = it.money("price_tzs"),
                        device = it.str("device"),
                        seller = it.str("seller").ifBlank { it.str("created_by") },
                        mine = it.optBoolean("mine", false),
                        isDemo = it.optBoolean("is_demo", false),
                        soldTo = it.str("sold_to").ifBlank { null },
                        createdAt = it.str("created_at"),
                        firstUsedAt = it.str("first_used_at").ifBlank { null },
                        expiresAt = it.str("expires_at"),
                        minutesLeft = if (it.has("minutes_left") && !it.isNull("minutes_left")) it.optInt("minutes_left") else null,
                        createdBy = it.str("created_by").ifBlank { null },
                    )
                }
                // The groups and the rows are kept in the server's order.
                ApiResult.Ok(VoucherPage(by, vs))
            } catch (e: Exception) {
                ApiResult.Err("Couldn't read response: ${e.message}")
            }
            is ApiResult.Err -> r
        }
    }

    /** Voucher sales since `since`, plus the seller summary when the response carries one. */
    suspend fun sales(since: String? = null, limit: Int = 100): ApiResult<SalesPage> {
        // limit is always sent, 100 by default. since is added only when it is given.
        val q = buildMap {
            since?.let { put("since", it) }
            put("limit", limit.toString())
        }
        // Parsed inline, and any exception while reading becomes an Err.
        return when (val r = get("sales", q)) {
            is ApiResult.Ok -> try {
                val d = r.data
                // Every field of SaleRow is read as text or money; none is required, so rows with
                // missing keys still parse.
                val rows = d.arr("sales").objects().map { s ->
                    SaleRow(
                        paidAt = s.str("paid_at"),
                        amountTzs = s.money("amount_tzs"),
                        gateway = s.str("gateway"),
                        msisdn = s.str("msisdn"),
                        code = s.str("code"),
                        pkg = s.str("package"),
                        device = s.str("device"),
                        seller = s.str("seller"),
                    )
                }
                // The summary block is optional. When it is absent, SalesPage.summary is null.
                val sm = d.optJSONObject("summary")
                // Uses the same seller parsing as the summary call's seller branch, except that a
                // missing sales object is tolerated here.
                val sum = sm?.let { parseSellerSummary(it) }
                // Rows and summary come from the same reply, so they describe the same moment.
                ApiResult.Ok(SalesPage(rows, sum))
            } catch (e: Exception) {
                ApiResult.Err("Couldn't read response: ${e.message}")
            }
            is ApiResult.Err -> r
        }
    }

    /** Seller earnings, optional commission and per-status stock counts from a summary block. */
    private fun parseSellerSummary(sm: JSONObject): SellerSummary {
        // Missing sales or stock objects become empty, so their figures read as defaults rather
        // than failing the parse.
        val sl = sm.optJSONObject("sales") ?: JSONObject()
        // When commission is absent, the four commission fields are null rather than 0.
        val cm = sm.optJSONObject("commission")
        val st = sm.optJSONObject("stock") ?: JSONObject()
        // stock has one entry for every status in VOUCHER_STATUSES, with 0 for any status the
        // reply does not list.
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

    // ---- Payments ----

    /** Transactions, optionally filtered by status and start time. */
    suspend fun transactions(status: String? = null, since: String? = null, limit: Int): ApiResult<List<Transaction>> {
        // limit has no default here and is always sent. status and since are sent only when
        // non-null.
        val q = mutableMapOf<String, String>()
        if (status != null) q["status"] = status
        if (since != null) q["since"] = since
        q["limit"] = limit.toString()
        // Parsed inline, so a read failure becomes an Err and not an exception.
        return when (val r = get("transactions", q)) {
            is ApiResult.Ok -> try {
                // failLabel takes fail_label when it is non-blank, else fail_reason when it is
                // non-blank, else null.
                ApiResult.Ok(arr(r.data, "transactions").objects().map { o ->
                    Transaction(
                        id       = o.optLong("id"),
                        orderId  = o.str("order_id"),
                        amountTzs = money(o, "amount_tzs"),
                        status   = o.str("status"),
                        gateway  = o.str("gateway"),
                        msisdn   = o.str("msisdn"),
                        createdAt = o.str("created_at"),
                        pkg      = o.str("package"),
                        // Prefer the readable label, fall back to the raw reason
                        failLabel = o.str("fail_label")?.takeIf { it.isNotBlank() }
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
                // since is read as text and converted with toLongOrNull, so text that is not a
                // whole number gives 0L. minutesLeft is null when the key is absent or JSON null,
                // which keeps it apart from 0.
                ApiResult.Ok(arr(r.data, "sessions").objects().map { s ->
                    OnlineSession(
                        voucher       = s.str("voucher"),
                        sinceEpochMs  = s.str("since", "0")?.toLongOrNull() ?: 0L,
                        minutesLeft   = if (s.has("minutes_left") && !s.isNull("minutes_left")) s.optInt("minutes_left") else null,
                        clientMac     = s.str("client_mac"),
                        ip            = s.str("ip"),
                        upBytes       = s.optLong("up_bytes"),
                        downBytes     = s.optLong("down_bytes"),
                        device        = s.str("device"),
                        source        = s.str("source"),
                    )
                })
            } catch (e: Exception) {
                // A read failure on any session turns the whole list into an Err.
                ApiResult.Err("Couldn't read response: ${e.message}")
            }
            is ApiResult.Err -> r
        }

    /** Registered devices with their status. */
    suspend fun devices(): ApiResult<List<Device>> = when (val r = get("devices")) {
        is ApiResult.Ok -> try {
            // Builds each Device field for field like parseDevice, so a change to the Device
            // mapping has to be made in both places.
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
            // Any exception while mapping a device gives this Err for the whole list.
            ApiResult.Err("Couldn't read response: ${e.message}")
        }
        is ApiResult.Err -> r
    }

    /**
     * Used by place() for its devices array. The optional text fields become null when blank, and
     * placeId and placeName come from a nested place object when present.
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
                // Each element is handed to Place.from in the server's order.
                ApiResult.Ok(arr(r.data, "places").objects().map { Place.from(it) })
            } catch (e: Exception) {
                ApiResult.Err("Couldn't read response: ${e.message}")
            }
            is ApiResult.Err -> r
        }

    /**
     * Sends id and days as text. The reply must contain a place object, because getJSONObject
     * throws when it is missing and that becomes an Err.
     */
    suspend fun place(id: Long, days: Int): ApiResult<PlaceDetail> =
        when (val r = get("place", mapOf("id" to id.toString(), "days" to days.toString()))) {
            is ApiResult.Ok -> try {
                // The devices and access_points arrays reuse parseDevice and parseAp, so they map
                // the same way as the dedicated calls.
                val d = r.data
                // usage is optional; without it PlaceDetail.usage is null.
                val usage = d.optJSONObject("usage")
                // The PlaceDetail arguments are positional up to usage: place, devices, access
                // points, public IPs, portal conflict text.
                ApiResult.Ok(PlaceDetail(
                    Place.from(d.getJSONObject("place")),
                    arr(d, "devices").objects().map { parseDevice(it) },
                    arr(d, "access_points").objects().map { parseAp(it) },
                    arr(d, "public_ips").let { a -> (0 until a.length()).map { a.optString(it) } },
                    // portal_conflict may be a JSON object (warning/message) or
                    // a plain string — surface a readable line either way.
                    when (val pc = d.opt("portal_conflict")) {
                        is String -> pc.takeIf { it.isNotBlank() && it != "null" }
                        is JSONObject -> pc.str("message").ifBlank { pc.str("warning") }
                            .ifBlank { pc.str("note") }.takeIf { it.isNotBlank() }
                        else -> null
                    },
                    usage = usage?.let {
                        // days falls back to the requested days when the usage block leaves it
                        // out.
                        PlaceUsage(
                            days = it.optInt("days", days),
                            sessions = it.optInt("sessions"),
                            customers = it.optInt("customers"),
                            bytes = it.optLong("session_bytes"),
                            revenueTzs = it.money("revenue_tzs"),
                        )
                    },
                ))
            } catch (e: Exception) { ApiResult.Err("Couldn't read response: ${e.message}") }
            is ApiResult.Err -> r
        }

    /**
     * Filters access points by device id, sent as text.
     */
    suspend fun accessPoints(device: Long): ApiResult<List<AccessPoint>> =
        when (val r = get("access_points", mapOf("device" to device.toString()))) {
            is ApiResult.Ok -> try {
                // Uses the same parseAp mapping as place().
                ApiResult.Ok(arr(r.data, "access_points").objects().map { parseAp(it) })
            } catch (e: Exception) { ApiResult.Err("Couldn't read response: ${e.message}") }
            is ApiResult.Err -> r
        }

    /**
     * In org.json, isNull is true both for a missing key and for JSON null, so either case gives a
     * null placeId. clients is handled the same way.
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

    /**
     * Queries by device id and returns its networks together with the portal binding flag and an
     * optional note.
     */
    suspend fun wifi(device: Long): ApiResult<WifiProject> =
        when (val r = get("wifi", mapOf("device" to device.toString()))) {
            is ApiResult.Ok -> try {
                // portalBindingKnown defaults to false when the key is missing, and a blank note
                // becomes null.
                val d = r.data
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
        // Sent as a JSON body. location, notes and operatorId are added only when non-null.
        val body = JSONObject().apply {
            put("action", "create_place"); put("name", name)
            location?.let { put("location", it) }
            notes?.let { put("notes", it) }
            // One coordinate without the other sends neither.
            if (lat != null && lng != null) { put("lat", lat); put("lng", lng) }
            operatorId?.let { put("operator_id", it) }
        }
        // Returns true on Ok, since http has already checked the ok flag.
        return when (val r = http("POST", json = body)) {
            is ApiResult.Ok -> try { ApiResult.Ok(r.data.optBoolean("ok", true)) }
            catch (e: Exception) { ApiResult.Err("Couldn't read response: ${e.message}") }
            is ApiResult.Err -> r
        }
    }

    /**
     * A null argument leaves its key out of the body; only id and action are always sent.
     */
    suspend fun updatePlace(
        id: Long, name: String?, location: String?, notes: String?,
        lat: Double?, lng: Double?
    ): ApiResult<Boolean> {
        // The body goes out as JSON, with numbers kept as JSON numbers.
        val body = JSONObject().apply {
            put("action", "update_place")
            put("id", id)
            name?.let { put("name", it) }
            location?.let { put("location", it) }
            notes?.let { put("notes", it) }
            // send coordinates only when both are present
            if (lat != null && lng != null) {
                // lat and lng are written as numbers, not text.
                put("lat", lat); put("lng", lng)
            }
        }
        // A successful reply maps to true.
        return when (val r = http("POST", json = body)) {
            is ApiResult.Ok -> try { ApiResult.Ok(r.data.optBoolean("ok", true)) }
                catch (e: Exception) { ApiResult.Err("Couldn't read response: ${e.message}") }
            is ApiResult.Err -> r
        }
    }

    /**
     * The action and id travel in the URL query string, with no request body.
     */
    suspend fun deletePlace(id: Long): ApiResult<Boolean> =
        when (val r = http("POST", query = mapOf("action" to "delete_place", "id" to id.toString()))) {
            is ApiResult.Ok -> try { ApiResult.Ok(r.data.optBoolean("ok", true)) }
                catch (e: Exception) { ApiResult.Err("Couldn't read response: ${e.message}") }
            is ApiResult.Err -> r
        }

    /**
     * Both ids are sent as text in the query string, with no body.
     */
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
        // The body is JSON. name is always sent; type and model are sent when non-null.
        val body = JSONObject().apply {
            put("action", "create_device")
            put("name", name)
            type?.let { put("type", it) }
            model?.let { put("model", it) }
            // A placeId of 0 or below is treated as no place and left out.
            if (placeId != null && placeId > 0) put("place_id", placeId)
            // A null or blank NAS IP is left out.
            if (!nasIp.isNullOrBlank()) put("nas_ip", nasIp)
            if (operatorId != null) put("operator_id", operatorId)
        }
        // Returns the generated key and secret from the reply.
        return when (val r = http("POST", json = body)) {
            is ApiResult.Ok -> try {
                val d = r.data
                // A blank radius_secret becomes null.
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

    /**
     * Register an access point with the backend. The response's `ok` flag (default true) is
     * returned.
     */
    suspend fun registerAp(deviceId: Long, mac: String?, model: String?, name: String?): ApiResult<Boolean> {
        // A null mac, model or name is not sent. For mac this happens because org.json's put with
        // a null value removes the key.
        val result = http("POST", json = JSONObject().apply {
            put("action", "register_ap"); put("device_id", deviceId); put("mac", mac)
            if (model != null) put("model", model); if (name != null) put("name", name)
        })
        return when (result) {
            is ApiResult.Ok -> try { ApiResult.Ok(result.data.optBoolean("ok", true)) } catch (e: Exception) { ApiResult.Err("Couldn't read response: ${e.message}") }
            is ApiResult.Err -> result
        }
    }

    /**
     * Adopt an existing AP by its MAC. The response's `ok` flag (default true) is returned.
     */
    suspend fun adoptAp(deviceId: Long, mac: String): ApiResult<Boolean> {
        // Sent in the query string with no body; the device id is written as text by string
        // interpolation.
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
    suspend fun float(): ApiResult<FloatView> {
        // One GET; the reply's shape then decides between the team view and the agent view.
        val result = get("float")
        return when (result) {
            is ApiResult.Ok -> try {
                val p = result.data
                // The presence of a sellers key selects the team view, even when the array is
                // empty.
                if (p.has("sellers")) {
                    // optLong gives 0 for a missing key, so sellerId falls back to id when
                    // seller_id is missing or not positive. Example: {"id": 7} gives 7;
                    // {"seller_id": 3, "id": 7} gives 3.
                    val sellers = objects(arr(p, "sellers")).map { s ->
                        SellerFloat(
                            sellerId = s.optLong("seller_id").takeIf { it > 0 } ?: s.optLong("id"),
                            name = str(s, "name"),
                            position = FloatPosition.from(s)
                        )
                    }
                    // The team limit is read from the top level of the reply.
                    ApiResult.Ok(FloatView.Team(TeamFloat(sellers = sellers, teamLimitTzs = money(p, "team_limit_tzs"))))
                } else {
                    // The position is read from a nested float object when there is one; otherwise
                    // the top-level reply itself is used.
                    val position = FloatPosition.from(p.optJSONObject("float") ?: p)
                    // at falls back to created_at when blank. Blank note and recorded_by become
                    // null.
                    val settlements = objects(arr(p, "settlements")).map { s ->
                        FloatSettlement(
                            amountTzs = money(s, "amount_tzs"),
                            at = str(s, "at").ifBlank { str(s, "created_at") },
                            status = str(s, "status"),
                            note = str(s, "note").takeIf { it.isNotBlank() },
                            recordedBy = str(s, "recorded_by").takeIf { it.isNotBlank() }
                        )
                    }
                    // Settlements keep the server's order.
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
        // The amount goes into the query as text, and phone is added only when non-blank.
        val query = buildMap {
            put("action", "settle_start")
            put("amount_tzs", "$amountTzs")
            if (!phone.isNullOrBlank()) put("phone", phone)
        }
        // POST with parameters in the query string and no body.
        val result = http("POST", query = query)
        // Takes id, then order_id, then order, using the first non-blank one. When all are blank
        // the result is Ok with an empty string.
        return when (result) {
            is ApiResult.Ok -> try { ApiResult.Ok(str(result.data, "id").ifBlank { str(result.data, "order_id") }.ifBlank { str(result.data, "order") }) } catch (e: Exception) { ApiResult.Err("Couldn't read response: ${e.message}") }
            is ApiResult.Err -> result
        }
    }

    /** Poll a settle payment order: `{status}` where `status=="CONFIRMED"` means paid. → true/false. */
    suspend fun settleStatus(id: String): ApiResult<Boolean> {
        // id is URL-encoded as a query value by encode.
        val result = get("settle_status", mapOf("id" to id))
        // The status comparison ignores case, so "confirmed" also counts. Any other status, or
        // none, gives false.
        return when (result) {
            is ApiResult.Ok -> try { ApiResult.Ok(str(result.data, "status").equals("CONFIRMED", ignoreCase = true)) } catch (e: Exception) { ApiResult.Err("Couldn't read response: ${e.message}") }
            is ApiResult.Err -> result
        }
    }

    /**
     * Record the agent's own cash hand-over, with the MNO/institution [reference] → `{ok}`.
     * A blank note is left out.
     */
    suspend fun settleFloat(amountTzs: Int, reference: String, note: String? = null): ApiResult<Boolean> {
        // Sent as JSON. A null or blank note is left out.
        val result = http("POST", json = JSONObject().apply {
            put("action", "settle_cash"); put("amount_tzs", amountTzs); put("reference", reference)
            if (!note.isNullOrBlank()) put("note", note)
        })
        return when (result) {
            is ApiResult.Ok -> try { ApiResult.Ok(result.data.optBoolean("ok", true)) } catch (e: Exception) { ApiResult.Err("Couldn't read response: ${e.message}") }
            is ApiResult.Err -> result
        }
    }

    /**
     * Record cash a seller passed on → `{ok}`.
     */
    suspend fun sellerSettleCash(sellerId: Long, amountTzs: Int, note: String?): ApiResult<Boolean> {
        // Here the note is sent whenever it is non-null, including when it is blank.
        val result = http("POST", json = JSONObject().apply {
            put("action", "seller_settle_cash"); put("seller_id", sellerId); put("amount_tzs", amountTzs)
            if (note != null) put("note", note)
        })
        return when (result) {
            is ApiResult.Ok -> try { ApiResult.Ok(result.data.optBoolean("ok", true)) } catch (e: Exception) { ApiResult.Err("Couldn't read response: ${e.message}") }
            is ApiResult.Err -> result
        }
    }

    /**
     * Add float (stock value) to a seller → `{ok}`. A blank note is left out.
     */
    suspend fun addSellerFloat(s: SellerFloat, amountTzs: Int, note: String?): ApiResult<Boolean> {
        // Only the sellerId field is taken from the SellerFloat; a blank note is dropped.
        val result = http("POST", json = JSONObject().apply {
            put("action", "seller_add_float"); put("seller_id", s.sellerId); put("amount_tzs", amountTzs)
            if (!note.isNullOrBlank()) put("note", note)
        })
        return when (result) {
            is ApiResult.Ok -> try { ApiResult.Ok(result.data.optBoolean("ok", true)) } catch (e: Exception) { ApiResult.Err("Couldn't read response: ${e.message}") }
            is ApiResult.Err -> result
        }
    }

    /** FREE mode opens the portal to everyone, so that request carries confirm:"open-to-everyone". */
    suspend fun setPortal(deviceId: Long, ssidId: Long, mode: String): ApiResult<Boolean> {
        // JSONObject.put returns the same object, so the chain builds one body.
        val body = JSONObject()
            .put("action", "set_portal")
            .put("device_id", deviceId)
            .put("ssid_id", ssidId)
            .put("mode", mode)
        // The comparison is exact and case-sensitive, so only "FREE" adds the confirm field.
        if (mode == "FREE") body.put("confirm", "open-to-everyone")
        // Returns true on Ok.
        return when (val r = http("POST", json = body)) {
            is ApiResult.Ok -> try {
                ApiResult.Ok(r.data.optBoolean("ok", true))
            } catch (e: Exception) {
                ApiResult.Err("Couldn't read response: ${e.message}")
            }
            is ApiResult.Err -> r
        }
    }

    /**
     * A null note is left out; a blank note is still sent.
     */
    suspend fun sellerWriteoff(sellerId: Long, amountTzs: Int, note: String?): ApiResult<Boolean> {
        val body = JSONObject().put("action", "seller_writeoff")
            .put("seller_id", sellerId).put("amount_tzs", amountTzs)
        if (note != null) body.put("note", note)
        return when (val r = http("POST", json = body)) {
            is ApiResult.Ok -> try {
                ApiResult.Ok(r.data.optBoolean("ok", true))
            } catch (e: Exception) {
                ApiResult.Err("Couldn't read response: ${e.message}")
            }
            is ApiResult.Err -> r
        }
    }

    /**
     * Sent as a form body, with the ids and the limit as text.
     */
    suspend fun setSellerLimit(sellerId: Long, limitTzs: Int): ApiResult<Boolean> =
        when (val r = http("POST", form = mapOf("action" to "set_seller_limit", "seller_id" to sellerId.toString(), "limit_tzs" to limitTzs.toString()))) {
            is ApiResult.Ok -> try {
                ApiResult.Ok(r.data.optBoolean("ok", true))
            } catch (e: Exception) {
                ApiResult.Err("Couldn't read response: ${e.message}")
            }
            is ApiResult.Err -> r
        }

    /**
     * The form body carries only the action and the new limit.
     */
    suspend fun setTeamFloatLimit(limitTzs: Int): ApiResult<Boolean> =
        when (val r = http("POST", form = mapOf("action" to "set_team_float_limit", "limit_tzs" to limitTzs.toString()))) {
            is ApiResult.Ok -> try {
                ApiResult.Ok(r.data.optBoolean("ok", true))
            } catch (e: Exception) {
                ApiResult.Err("Couldn't read response: ${e.message}")
            }
            is ApiResult.Err -> r
        }

    /**
     * group defaults to month, and device is added only when given.
     */
    suspend fun revenue(group: String = "month", device: Long? = null): ApiResult<Revenue> {
        val q = buildMap { put("group", group); device?.let { put("device", it.toString()) } }
        return when (val r = get("revenue", q)) {
            is ApiResult.Ok -> try {
                val d = r.data
                // Missing totals or window objects become empty, so their money fields are read
                // from an empty object.
                val t = d.optJSONObject("totals") ?: JSONObject()
                val w = d.optJSONObject("window") ?: JSONObject()
                // group falls back to the requested value when the reply leaves it out.
                ApiResult.Ok(Revenue(
                    group = d.str("group", group),
                    todayTzs = t.money("today_tzs"),
                    monthTzs = t.money("month_tzs"),
                    yearTzs = t.money("year_tzs"),
                    allTzs = t.money("all_tzs"),
                    windowTzs = w.money("revenue_tzs"),
                    windowSales = w.optInt("sales"),
                    series = d.arr("series").objects().map {
                        // The positional order is bucket, sales, revenue, cash, gateway.
                        RevenueBucket(it.str("bucket"), it.optInt("sales"),
                            it.money("revenue_tzs"), it.money("cash_tzs"), it.money("gateway_tzs"))
                    },
                    byDevice = d.arr("by_device").objects().map {
                        // device_id is null when it is absent or JSON null, so revenue not tied to
                        // a device keeps a null id.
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

    // --- core ---
    suspend fun login(email: String, password: String): ApiResult<JSONObject> =
        http("POST", form = mapOf("action" to "login", "email" to email, "password" to password), auth = false)

    /**
     * Falls back to "Captive Portal" as brand and "member" as role when the reply leaves them out.
     */
    suspend fun dashboard(): ApiResult<Dashboard> = when (val r = get("dashboard")) {
        is ApiResult.Ok -> try { ApiResult.Ok(Dashboard(
            r.data.str("brand_name", "Captive Portal"), r.data.str("role", "member"),
            r.data.money("balance_tzs"), r.data.str("customer_id"))) }
        catch (e: Exception) { ApiResult.Err("Couldn't read response: ${e.message}") }
        is ApiResult.Err -> r
    }

    /**
     * Reads other keys from the same devices reply: router_id as deviceKey, sess as online, seen
     * (a number written as text) as lastCheckin, and clients as activeUsers. id is always 0. No
     * try block wraps this mapping, so an exception thrown while reading reaches the caller
     * instead of becoming an Err.
     */
    suspend fun devicesAlt(): ApiResult<List<Device>> = when (val r = get("devices")) {
        is ApiResult.Ok -> ApiResult.Ok(r.data.objects("devices").map { d ->
            Device(id = 0, name = d.str("name"), deviceKey = d.str("router_id"), type = "", operator = "", online = d.optBoolean("sess"),
                lastCheckin = d.optLong("seen").toString(), activeUsers = d.optInt("clients"), uptime = null, cpuLoad = null, rosVersion = null,
                agentVersion = null, capabilities = DeviceCapabilities.from(null), model = d.str("model"), placeId = null, placeName = null, captive = null)
        })
        is ApiResult.Err -> r
    }

    /// Issue a fire-prepaid receipt for an already-assigned package.
    suspend fun sell(rid: String, cmac: String, packageId: Long): ApiResult<JSONObject> =
        http("POST", form = mapOf("action" to "sell", "rid" to rid, "cmac" to cmac, "package_id" to packageId.toString()))

    /// Issue a voucher package receipt.
    suspend fun sellVoucher(rid: String, cmac: String, vpackId: Long): ApiResult<JSONObject> =
        http("POST", form = mapOf("action" to "sell_voucher", "rid" to rid, "cmac" to cmac, "vpack_id" to vpackId.toString()))

    // --- billing: this month's invoice + past invoices + outstanding total ---
    suspend fun billing(): ApiResult<Billing> = when (val r = get("billing")) {
        is ApiResult.Ok -> try {
            // A missing this_month object becomes empty, so its total and due date read as
            // defaults.
            val d = r.data; val tm = d.optJSONObject("this_month") ?: JSONObject()
            // Billing mode defaults to POSTPAID and commission to 0.0. For each invoice, paid_at
            // and pdf_url are null when they are null or blank.
            ApiResult.Ok(Billing(d.str("billing_mode","POSTPAID"), d.money("device_fee_tzs"), d.optDouble("commission_pct",0.0),
                d.optInt("grace_days"), d.optBoolean("service_blocked", false), d.str("blocked_message").ifBlank { null },
                tm.money("total"), tm.str("due_date").ifBlank { null }, d.money("unpaid_total_tzs"),
                d.objects("invoices").map { Invoice(it.optLong("id"), it.str("invoice_no"), it.str("period"), it.str("kind"),
                    it.str("due_date"), it.str("status"), it.optBoolean("overdue", false), it.money("total_tzs"),
                    if (it.isNull("paid_at")) null else it.str("paid_at").ifBlank { null }, it.str("pdf_url").ifBlank { null }) }))
        } catch (e: Exception) { ApiResult.Err("Couldn't read response: ${e.message}") }
        is ApiResult.Err -> r
    }

    /// Checks an order: true once it is PAID.
    suspend fun invoiceStatus(orderId: String): ApiResult<Boolean> = when (val r = get("invoice_status", mapOf("order" to orderId))) {
        is ApiResult.Ok -> try { ApiResult.Ok(r.data.str("status").equals("PAID", true) || r.data.optBoolean("paid", false)) }
        catch (e: Exception) { ApiResult.Err("Couldn't read response: ${e.message}") }
        is ApiResult.Err -> r
    }

    /// Starts payment of an invoice. Returns order_id (for polling) + gateway + msisdn + amount.
    suspend fun payInvoice(invoiceId: Long, phone: String? = null): ApiResult<PayInvoice> {
        // Sent as a form body. phone is added only when non-blank.
        val p = mutableMapOf("action" to "pay_invoice", "invoice_id" to invoiceId.toString())
        if (!phone.isNullOrBlank()) p["phone"] = phone
        // The reply's order_id is what invoiceStatus polls with.
        return when (val r = http("POST", form = p)) {
            is ApiResult.Ok -> try { ApiResult.Ok(PayInvoice(r.data.str("order_id"), r.data.str("gateway"), r.data.str("msisdn"),
                r.data.money("amount_tzs"), r.data.str("invoice_no"))) }
            catch (e: Exception) { ApiResult.Err("Couldn't read response: ${e.message}") }
            is ApiResult.Err -> r
        }
    }

    // --- manage ---
    suspend fun setBilling(operatorId: Long, billingMode: String?, deviceFeeTzs: Int?, commissionPct: Double?): ApiResult<Boolean> {
        // Each setting is sent only when non-null, so a call can change a single field.
        val body = JSONObject().apply { put("action","set_billing"); put("operator_id", operatorId)
            if (billingMode != null) put("billing_mode", billingMode); if (deviceFeeTzs != null) put("device_fee_tzs", deviceFeeTzs)
            if (commissionPct != null) put("commission_pct", commissionPct) }
        // Returns true on Ok.
        return when (val r = http("POST", json = body)) {
            is ApiResult.Ok -> try { ApiResult.Ok(r.data.optBoolean("ok", true)) } catch (e: Exception) { ApiResult.Err("Couldn't read response: ${e.message}") }
            is ApiResult.Err -> r
        }
    }

    /// Create an Internet package.
    suspend fun createPackage(name: String, priceTzs: Int, durationMinutes: Int, rateLimit: String? = null, dataLimitMb: Int? = null, deviceId: Long? = null): ApiResult<Boolean> {
        // Price and duration are always sent as text.
        val p = mutableMapOf("action" to "create_package", "name" to name, "price_tzs" to priceTzs.toString(),
            "duration_minutes" to durationMinutes.toString())
        // A null or blank rate limit is left out.
        if (!rateLimit.isNullOrBlank()) p["rate_limit"] = rateLimit
        // A data limit of 0 or below is treated as no limit and left out.
        if (dataLimitMb != null && dataLimitMb > 0) p["data_limit_mb"] = dataLimitMb.toString()
        // deviceId is sent only when given.
        if (deviceId != null) p["device_id"] = deviceId.toString()
        // Returns true on Ok.
        return when (val r = http("POST", form = p)) {
            is ApiResult.Ok -> try { ApiResult.Ok(r.data.optBoolean("ok", true)) } catch (e: Exception) { ApiResult.Err("Couldn't read response: ${e.message}") }
            is ApiResult.Err -> r
        }
    }

    suspend fun updatePackage(
        packageId: Long, name: String?, priceTzs: Int?, durationMinutes: Int?,
        rateLimit: String?, dataLimitMb: Int?,
    ): ApiResult<Boolean> {
        // Each null field is left out. Unlike createPackage, a blank rate limit and a zero data
        // limit are still sent.
        val form = buildMap {
            put("action", "update_package"); put("package_id", packageId.toString())
            name?.let { put("name", it) }; priceTzs?.let { put("price_tzs", it.toString()) }
            durationMinutes?.let { put("duration_minutes", it.toString()) }
            rateLimit?.let { put("rate_limit", it) }; dataLimitMb?.let { put("data_limit_mb", it.toString()) }
        }
        // Returns true on Ok.
        return when (val r = http("POST", form = form)) {
            is ApiResult.Ok -> try {
                ApiResult.Ok(r.data.optBoolean("ok", true))
            } catch (e: Exception) {
                ApiResult.Err("Couldn't read response: ${e.message}")
            }
            is ApiResult.Err -> r
        }
    }

    suspend fun archivePackage(packageId: Long, archived: Boolean): ApiResult<Boolean> {
        // archived is sent as "1" or "0".
        val form = mapOf("action" to "archive_package", "package_id" to packageId.toString(), "archived" to if (archived) "1" else "0")
        // Returns true on Ok.
        return when (val r = http("POST", form = form)) {
            is ApiResult.Ok -> try {
                ApiResult.Ok(r.data.optBoolean("ok", true))
            } catch (e: Exception) {
                ApiResult.Err("Couldn't read response: ${e.message}")
            }
            is ApiResult.Err -> r
        }
    }

    /**
     * Returns the reply's was field as text.
     */
    suspend fun setSsid(deviceId: Long, ssid: String): ApiResult<String> {
        // The SSID goes out as a form value, URL-encoded by encode.
        val form = mapOf("action" to "set_ssid", "device_id" to deviceId.toString(), "ssid" to ssid)
        // Sent as a form body.
        return when (val r = http("POST", form = form)) {
            is ApiResult.Ok -> try {
                // str reads the was field from the reply.
                ApiResult.Ok(r.data.str("was"))
            } catch (e: Exception) {
                ApiResult.Err("Couldn't read response: ${e.message}")
            }
            is ApiResult.Err -> r
        }
    }

    /**
     * Several fields fall back across alternative keys, so replies that name them differently
     * still parse.
     */
    suspend fun sellers(): ApiResult<List<SellerRow>> = when (val r = get("sellers")) {
        is ApiResult.Ok -> try {
            // Each element becomes one SellerRow, in server order.
            ApiResult.Ok(r.data.arr("sellers").objects().map {
                // phone falls back to msisdn when blank. soldCount tries sold_count, then sold,
                // then count, then 0; for example {"sold": 5} gives 5. allTzs falls back to
                // lifetime_tzs when all_tzs is 0 or less. commissionPct is null when absent or
                // JSON null.
                SellerRow(id = it.optLong("id"), name = it.str("name"), phone = it.str("phone").ifBlank { it.str("msisdn") },
                    commissionPct = if (it.has("commission_pct") && !it.isNull("commission_pct")) it.optDouble("commission_pct") else null,
                    status = it.str("status", "ACTIVE"),
                    soldCount = it.optInt("sold_count", it.optInt("sold", it.optInt("count"))),
                    monthTzs = it.money("month_tzs"),
                    allTzs = it.money("all_tzs").takeIf { v -> v > 0 } ?: it.money("lifetime_tzs"),
                    // Read from the first of these keys the response carries, if any
                    commissionOwedTzs = listOf("commission_owed_tzs", "commission_owed", "owed_tzs")
                        .firstOrNull { key -> it.has(key) }?.let { key -> it.money(key) },
                    salesMode = it.str("sales_mode", "SELL"),
                    stockLimit = it.optInt("stock_limit", 0),
                    stockHeld = it.optInt("stock_held", 0))
            })
        } catch (e: Exception) {
            // Any read failure turns the whole list into an Err.
            ApiResult.Err("Couldn't read response: ${e.message}")
        }
        is ApiResult.Err -> r
    }

    /**
     * Each operator falls back to ACTIVE status when the reply has none.
     */
    suspend fun operators(): ApiResult<List<Operator>> = when (val r = get("operators")) {
        is ApiResult.Ok -> try {
            // Elements are kept in server order.
            ApiResult.Ok(r.data.arr("operators").objects().map {
                // devices and lifetimeTzs come straight from the reply.
                Operator(id = it.optLong("id"), name = it.str("name"), status = it.str("status", "ACTIVE"),
                    devices = it.optInt("devices"), lifetimeTzs = it.money("lifetime_tzs"))
            })
        } catch (e: Exception) {
            // Read failures become an Err.
            ApiResult.Err("Couldn't read response: ${e.message}")
        }
        is ApiResult.Err -> r
    }

    // Analysis report over `days`, optionally limited to one device.
suspend fun insights(days: Int, device: Long?): ApiResult<Insights> {
        // days is always sent, and device is sent only when given.
        val params = mutableMapOf("days" to days.toString())
        if (device != null) params["device"] = device.toString()
        // Parsed inline, and any read failure becomes an Err.
        return when (val r = get("insights", params)) {
            is ApiResult.Ok -> try {
                val d = r.data
                // Without peak_window, all three peak fields are null.
                val peak = d.optJSONObject("peak_window")
                // Missing customers or trials blocks give 0 for their counts and percentages.
                val cust = d.optJSONObject("customers")
                val tr = d.optJSONObject("trials")
                // days falls back to the requested value when the reply leaves it out.
                ApiResult.Ok(
                    Insights(
                        days = d.optInt("days", days),
                        daily = d.arr("daily").objects().map {
                            // The positional order is day, purchases, revenue, cash.
                            InsightDay(it.str("day"), it.optInt("purchases"),
                                it.money("revenue_tzs"), it.money("cash_tzs"))
                        },
                        peakFromHour = peak?.optInt("from_hour"),
                        peakToHour = peak?.optInt("to_hour"),
                        peakSharePct = peak?.optInt("share_pct"),
                        topPackages = d.arr("top_packages").objects().map {
                            // The positional order is name, purchases, revenue.
                            InsightPackage(it.str("name"), it.optInt("purchases"), it.money("revenue_tzs"))
                        },
                        byDevice = d.arr("by_device").objects().map {
                            // The positional order is device, purchases, revenue, customers.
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
                            // The positional order is msisdn, purchases, spend, last seen.
                            TopCustomer(it.str("msisdn"), it.optInt("purchases"),
                                it.money("spend_tzs"), it.str("last_seen"))
                        },
                        findings = d.arr("findings").objects().map {
                            // The positional order is title, type, hint, because, impact.
                            InsightFinding(it.str("title"), it.str("type"), it.str("hint"),
                                it.str("because"), it.money("impact_tzs"))
                        },
                    )
                )
            } catch (e: Exception) {
                // Any read failure turns the whole report into an Err.
                ApiResult.Err("Couldn't read response: ${e.message}")
            }
            is ApiResult.Err -> r
        }
    }

/**
 * msisdn is URL-encoded as a query value by encode.
 */
suspend fun customer(msisdn: String): ApiResult<CustomerHistory> =
        when (val r = get("customer", mapOf("msisdn" to msisdn))) {
            is ApiResult.Ok -> try {
                // The reply's msisdn falls back to the argument.
                val d = r.data
                // Purchases and total spent come from the top level, and the rows come from
                // history.
                ApiResult.Ok(
                    CustomerHistory(
                        d.str("msisdn", msisdn),
                        d.optInt("purchases"),
                        d.money("total_spent_tzs"),
                        d.arr("history").objects().map {
                            // code and voucher_status are null when blank; the other fields are
                            // kept as text.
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
                // A read failure becomes an Err.
                ApiResult.Err("Couldn't read response: ${e.message}")
            }
            is ApiResult.Err -> r
        }

/** Unresolved payments. */
suspend fun pending(): ApiResult<List<PendingPayment>> =
        when (val r = get("pending")) {
            is ApiResult.Ok -> try {
                // Each element becomes one PendingPayment, in server order.
                ApiResult.Ok(
                    r.data.arr("pending").objects().map {
                        // The positional order is order id, amount, gateway, msisdn, created at,
                        // package.
                        PendingPayment(
                            it.str("order_id"), it.money("amount_tzs"), it.str("gateway"),
                            it.str("msisdn"), it.str("created_at"), it.str("package")
                        )
                    }
                )
            } catch (e: Exception) {
                // A read failure becomes an Err.
                ApiResult.Err("Couldn't read response: ${e.message}")
            }
            is ApiResult.Err -> r
        }

/** Live feed since [since]; null leaves the parameter out. */
suspend fun events(since: String? = null): ApiResult<EventsFeed> =
        when (val r = get("events", if (since != null) mapOf("since" to since) else emptyMap())) {
            is ApiResult.Ok -> try {
                // nowCursor is 0 when the reply has no now key.
                val d = r.data
                // The four arrays are parsed separately; any one that is missing is read through
                // arr.
                ApiResult.Ok(
                    EventsFeed(
                        nowCursor = d.optLong("now"),
                        sales = d.arr("sales").objects().map {
                            // The positional order is code, at, package, device, seller.
                            SaleEvent(it.str("code"), it.str("at"), it.str("package"),
                                it.str("device"), it.str("seller"))
                        },
                        activations = d.arr("activations").objects().map {
                            // Same field order as the sale events.
                            ActivationEvent(it.str("code"), it.str("at"), it.str("package"),
                                it.str("device"), it.str("seller"))
                        },
                        stockGenerated = d.arr("stock_generated").objects().map {
                            // The positional order is seller, package, count, at.
                            StockEvent(it.str("seller"), it.str("package"), it.optInt("count"), it.str("at"))
                        },
                        deviceStatus = d.arr("device_status").objects().map {
                            // The positional order is id, name, online, last check-in.
                            DeviceSnapshot(it.optLong("id"), it.str("name"),
                                it.optBoolean("online"), it.str("last_checkin"))
                        },
                    )
                )
            } catch (e: Exception) {
                // A read failure becomes an Err.
                ApiResult.Err("Couldn't read response: ${e.message}")
            }
            is ApiResult.Err -> r
        }

    // The calls below read balances, sell and generate vouchers, link customers and block
    // vouchers, and parse each server reply into an ApiResult.
    // --- SMS balance ---------------------------------------------------------
    suspend fun smsBalance(): ApiResult<SmsBalance> {
        // enabled defaults to false when the reply leaves it out.
        return when (val result = get("sms_balance")) {
            is ApiResult.Err -> result
            is ApiResult.Ok -> try {
                // Parse failures are turned into an Err by the catch below, so they never escape
                // this call.
                val d = result.data
                // A missing "balance" object becomes empty, so available falls back to 0
                // rather than failing the whole call.
                val b = d.optJSONObject("balance") ?: JSONObject()
                // display falls back to the available count as text; for example {"available":
                // 120} with no display gives "120".
                ApiResult.Ok(
                    SmsBalance(
                        enabled = d.optBoolean("enabled", false),
                        display = str(b, "display").ifBlank { b.optInt("available", 0).toString() },
                        available = b.optInt("available", 0),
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
        // Sent as a form body. A null or blank msisdn is left out.
        val p = mutableMapOf("action" to "sell", "package_id" to packageId.toString())
        if (!msisdn.isNullOrBlank()) p["msisdn"] = msisdn
        // deviceId is added only when given.
        if (deviceId != null) p["device_id"] = deviceId.toString()
        // send_sms is sent as "1" only when true and left out otherwise.
        if (sendSms) p["send_sms"] = "1"
        // The reply's package and device objects are optional.
        return when (val result = http("POST", form = p)) {
            is ApiResult.Err -> result
            is ApiResult.Ok -> try {
                // Parsing is inside the try, so a read failure becomes an Err.
                val d = result.data
                val pk = d.optJSONObject("package")
                val dv = d.optJSONObject("device")
                // Without a package object the package fields become "", 0.0 and 0. deviceName is
                // null when the device object is missing or its name is blank.
                ApiResult.Ok(
                    SellResult(
                        code = str(d, "code"),
                        msisdn = str(d, "msisdn").ifBlank { null },
                        loginUrl = str(d, "login_url"),
                        shareText = str(d, "share_text"),
                        smsRequested = d.optBoolean("sms_requested", false),
                        smsSent = d.optBoolean("sms_sent", false),
                        pkgName = if (pk != null) str(pk, "name") else "",
                        pkgPriceTzs = if (pk != null) money(pk, "price_tzs") else 0.0,
                        pkgDurationMinutes = if (pk != null) pk.optInt("duration_minutes", 0) else 0,
                        deviceName = dv?.let { str(it, "name") }?.ifBlank { null },
                        totalValueTzs = money(d, "total_value_tzs"),
                    )
                )
            } catch (e: Exception) { ApiResult.Err("Couldn't read response: ${e.message}") }
        }

    }

    /**
     * code and msisdn are always sent.
     */
    suspend fun linkCustomer(code: String, msisdn: String, sendSms: Boolean = false): ApiResult<Boolean> {
        val p = mutableMapOf("action" to "link_customer", "code" to code, "msisdn" to msisdn)
        // send_sms is added only when true.
        if (sendSms) p["send_sms"] = "1"
        // Returns true on Ok.
        return when (val result = http("POST", form = p)) {
            is ApiResult.Err -> result
            is ApiResult.Ok -> try {
                ApiResult.Ok(result.data.optBoolean("ok", true))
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
        // qty is sent as given, as text.
        val p = mutableMapOf(
            "action" to "generate",
            "package_id" to packageId.toString(),
            "qty" to qty.toString(),
        )
        // deviceId is added only when given.
        if (deviceId != null) p["device_id"] = deviceId.toString()
        // is_demo is sent as "1" only when true.
        if (isDemo) p["is_demo"] = "1"
        // Returns counts, codes and package details from the reply.
        return when (val result = http("POST", form = p)) {
            is ApiResult.Err -> result
            is ApiResult.Ok -> try {
                val d = result.data
                val pk = d.optJSONObject("package")
                val dv = d.optJSONObject("device")
                // codes is read through arr, and each entry is taken with optString.
                val codesArr = arr(d, "codes")
                // Non-text entries become their text form; the list keeps the reply's order.
                val codes = (0 until codesArr.length()).map { codesArr.optString(it) }
                // note is null when it is missing or JSON null; a blank note is kept. Without a
                // package object the package fields default to "", 0.0 and 0.
                ApiResult.Ok(
                    GenerateResult(
                        generated = d.optInt("generated", 0),
                        requested = d.optInt("requested", 0),
                        codes = codes,
                        pkgName = if (pk != null) str(pk, "name") else "",
                        pkgPriceTzs = if (pk != null) money(pk, "price_tzs") else 0.0,
                        pkgDurationMinutes = if (pk != null) pk.optInt("duration_minutes", 0) else 0,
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
        // The voucher id is sent as text in a form body.
        return when (val result = http("POST", form = mapOf("action" to "block", "voucher_id" to voucherId.toString()))) {
            is ApiResult.Err -> result
            is ApiResult.Ok -> try {
                // Returns true on Ok.
                ApiResult.Ok(result.data.optBoolean("ok", true))
            } catch (e: Exception) { ApiResult.Err("Couldn't read response: ${e.message}") }
        }
    }

    /**
     * days defaults to 30, and device is sent only when given.
     */
    suspend fun sites(days: Int = 30, device: Long? = null): ApiResult<SitesUsage> {
        // days is always sent.
        val params = buildMap {
            put("days", days.toString())
            if (device != null) put("device", device.toString())
        }
        return when (val r = get("sites", params)) {
            is ApiResult.Ok -> try {
                // days falls back to the requested value.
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
                            // Each source is read as text and counts.
                            UsageSource(
                                type = str(it, "type"),
                                unit = str(it, "unit"),
                                devices = it.optInt("devices"),
                                vendor = str(it, "vendor"),
                            )
                        },
                        devices = objects(d.arr("devices")).map {
                            // clientsNow is null when clients_now is absent or JSON null, because
                            // isNull is true in both cases.
                            SiteDevice(
                                device = str(it, "device"),
                                deviceType = str(it, "device_type"),
                                source = str(it, "source"),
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
                            // totalBytes comes from a nested bytes.total and is 0 when the object
                            // is missing.
                            UsageCategory(
                                key = str(it, "key"),
                                label = str(it, "label"),
                                sharePct = it.optDouble("share_pct", 0.0),
                                sightings = it.optLong("sightings"),
                                totalBytes = it.optJSONObject("bytes")?.optLong("total") ?: 0L,
                                bytesSharePct = it.optDouble("bytes_share_pct", 0.0),
                            )
                        },
                        topApps = objects(d.arr("top_apps")).map {
                            // sharePct defaults to 0.0 when missing.
                            UsageApp(
                                app = str(it, "app"),
                                category = str(it, "category"),
                                vendorGroup = str(it, "vendor_group"),
                                totalBytes = it.optLong("total_bytes"),
                                sharePct = it.optDouble("share_pct", 0.0),
                            )
                        },
                        topDomains = objects(d.arr("top_domains")).map {
                            // Each domain row is read as text and counts.
                            UsageDomain(
                                domain = str(it, "domain"),
                                sightings = it.optLong("sightings"),
                                category = str(it, "category"),
                            )
                        },
                    )
                )
            } catch (e: Exception) {
                // A read failure in any section turns the whole call into an Err.
                ApiResult.Err("Couldn't read response: ${e.message}")
            }
            is ApiResult.Err -> r
        }
    }

    /**
     * Sent as a form body with the device id and the job name.
     */
    suspend fun deviceJob(deviceId: Long, job: String): ApiResult<DeviceJobResult> =
        when (val r = http("POST", form = mapOf("action" to "device_job", "device_id" to deviceId.toString(), "job" to job))) {
            is ApiResult.Ok -> try {
                // jobId is the text of optLong, so a missing job_id gives "0".
                val d = r.data
                // detail is null when blank.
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

    /**
     * Sent as a form body; returns true on Ok.
     */
    suspend fun unblock(voucherId: Long): ApiResult<Boolean> =
        when (val r = http("POST", form = mapOf("action" to "unblock", "voucher_id" to voucherId.toString()))) {
            is ApiResult.Ok -> try {
                // Always true on Ok.
                ApiResult.Ok(r.data.optBoolean("ok", true))
            } catch (e: Exception) {
                ApiResult.Err("Couldn't read response: ${e.message}")
            }
            is ApiResult.Err -> r
        }

    /**
     * Sent as JSON. The four identity fields are always sent.
     */
    suspend fun createSeller(
        fullName: String, email: String, phone: String, password: String,
        commissionPct: Double? = null, salesMode: String? = null,
        stockLimit: Int? = null, devices: List<Long>? = null,
        operatorId: Long? = null,
    ): ApiResult<Boolean> {
        // Optional fields are added only when non-null.
        val body = JSONObject().apply {
            put("action", "create_seller")
            put("full_name", fullName); put("email", email); put("phone", phone); put("password", password)
            commissionPct?.let { put("commission_pct", it) }
            salesMode?.let { put("sales_mode", it) }
            stockLimit?.let { put("stock_limit", it) }
            // The device ids are sent as a JSON array of numbers.
            devices?.let { put("devices", JSONArray(it)) }
            operatorId?.let { put("operator_id", it) }
        }
        // Returns true on Ok.
        return when (val r = http("POST", json = body)) {
            is ApiResult.Ok -> try {
                ApiResult.Ok(r.data.optBoolean("ok", true))
            } catch (e: Exception) {
                ApiResult.Err("Couldn't read response: ${e.message}")
            }
            is ApiResult.Err -> r
        }
    }

    /**
     * Only non-null fields are sent, so a call can change a single setting.
     */
    suspend fun updateSeller(
        sellerId: Long, commissionPct: Double? = null, salesMode: String? = null,
        stockLimit: Int? = null, status: String? = null, devices: List<Long>? = null,
    ): ApiResult<Boolean> {
        // seller_id is always sent.
        val b = JSONObject().apply {
            put("action", "update_seller"); put("seller_id", sellerId)
            if (commissionPct != null) put("commission_pct", commissionPct)
            if (salesMode != null) put("sales_mode", salesMode)
            if (stockLimit != null) put("stock_limit", stockLimit)
            if (status != null) put("status", status)
            // A non-null empty list is sent as an empty array, which is different from leaving
            // devices out.
            if (devices != null) put("devices", JSONArray(devices))
        }
        // Returns true on Ok.
        return when (val r = http("POST", json = b)) {
            is ApiResult.Ok -> try { ApiResult.Ok(r.data.optBoolean("ok", true)) }
                                catch (e: Exception) { ApiResult.Err("Couldn't read response: ${e.message}") }
            is ApiResult.Err -> r
        }
    }

    /** Admin resets a seller's password. */
    suspend fun resetSellerPassword(sellerId: Long, password: String): ApiResult<Boolean> {
        // Sent as a form body, URL-encoded by encode.
        val p = mapOf("action" to "reset_seller_password", "seller_id" to sellerId.toString(), "password" to password)
        // Returns true on Ok.
        return when (val r = http("POST", form = p)) {
            is ApiResult.Ok -> try { ApiResult.Ok(r.data.optBoolean("ok", true)) }
                                catch (e: Exception) { ApiResult.Err("Couldn't read response: ${e.message}") }
            is ApiResult.Err -> r
        }
    }

    /** Admin force-logs-out a seller from all their devices; returns how many sessions closed. */
    suspend fun logoutSellerDevices(sellerId: Long): ApiResult<Int> {
        // Sent as a form body.
        val p = mapOf("action" to "logout_seller_devices", "seller_id" to sellerId.toString())
        // Returns sessions_revoked, or 0 when the reply leaves it out.
        return when (val r = http("POST", form = p)) {
            is ApiResult.Ok -> try { ApiResult.Ok(r.data.optInt("sessions_revoked", 0)) }
                                catch (e: Exception) { ApiResult.Err("Couldn't read response: ${e.message}") }
            is ApiResult.Err -> r
        }
    }

    /**
     * msisdn is added only when non-blank.
     */
    suspend fun resendSms(orderId: String, msisdn: String? = null): ApiResult<Boolean> {
        // order_id is always sent.
        val p = mutableMapOf("action" to "resend_sms", "order_id" to orderId)
        if (!msisdn.isNullOrBlank()) p["msisdn"] = msisdn
        // Returns true on Ok.
        return when (val r = http("POST", form = p)) {
            is ApiResult.Ok -> try { ApiResult.Ok(r.data.optBoolean("ok", true)) }
                                catch (e: Exception) { ApiResult.Err("Couldn't read response: ${e.message}") }
            is ApiResult.Err -> r
        }
    }

    /** Resend the SMS of an agent purchase row, by the row's id. */
    suspend fun resendAgentSms(id: Long): ApiResult<Boolean> {
        // The row id is sent as text.
        val p = mapOf("action" to "resend_agent_sms", "id" to id.toString())
        // Returns true on Ok.
        return when (val r = http("POST", form = p)) {
            is ApiResult.Ok -> try { ApiResult.Ok(r.data.optBoolean("ok", true)) }
                                catch (e: Exception) { ApiResult.Err("Couldn't read response: ${e.message}") }
            is ApiResult.Err -> r
        }
    }

    /** Returns true once the payment has been confirmed. */
    suspend fun checkPayment(orderId: String): ApiResult<Boolean> {
        // The order is encoded here because http encodes only the query map and not a fullUrl.
        val url = "${session.baseUrl}/api/v1/payment-status.php?order=" +
            URLEncoder.encode(orderId, "UTF-8")
        // Sent without a token, to a full URL outside the ?q= scheme.
        return when (val r = http("GET", auth = false, fullUrl = url)) {
            is ApiResult.Ok -> try {
                val j = r.data
                // paid, ok, any code or a SUCCESS status all count as a confirmed payment
                val paid = j.optBoolean("paid", false) ||
                           j.optBoolean("ok", false) ||
                           j.has("code") ||
                           j.optString("status").equals("SUCCESS", ignoreCase = true)
                // false when none of the four conditions holds.
                ApiResult.Ok(paid)
            } catch (e: Exception) { ApiResult.Err("Couldn't read response: ${e.message}") }
            is ApiResult.Err -> r
        }
    }

    /**
     * summary is null when the sales reply has no summary object.
     */
    data class SalesPage(val rows: List<SaleRow>, val summary: SellerSummary?)
    /**
     * Built by dashboard(), which supplies defaults for brandName and role.
     */
    data class Dashboard(val brandName: String, val role: String, val balanceTzs: Double, val customerId: String)
}
