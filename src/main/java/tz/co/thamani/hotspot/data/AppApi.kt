package tz.co.thamani.hotspot.data

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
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
     * Only values are percent-encoded, and keys are sent as-is. URLEncoder turns spaces into "+",
     * e.g. "a b" -> "a+b".
     */
    private fun encode(params: Map<String, String>): String =
        params.entries.joinToString("&") { (k, v) ->
            "$k=${URLEncoder.encode(v, "UTF-8")}"
        }

    /**
     * Success is decided by the body's "ok" flag, not the HTTP status, so a 2xx with ok=false is
     * an Err. Every failure, including timeouts, bad URLs and unparseable JSON, comes back as Err
     * rather than throwing.
     */
    private suspend fun http(
        method: String,
        query: Map<String, String> = emptyMap(),
        form: Map<String, String>? = null,
        json: JSONObject? = null,
        auth: Boolean = true,
        fullUrl: String? = null,
    ): ApiResult<JSONObject> = withContext(Dispatchers.IO) {
        val base = fullUrl ?: Session.endpoint(session.host)
        // The base URL may already carry a query string (a fullUrl, for instance), so the extra
        // parameters are joined with "&" in that case.
        val sep = if (base.contains("?")) "&" else "?"
        val url = base + (if (query.isNotEmpty()) "$sep${encode(query)}" else "")
        try {
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = method
                doInput = true
                connectTimeout = 15_000
                readTimeout = 15_000
                instanceFollowRedirects = true
                // Without pairing no Authorization header is sent, even when auth is requested.
                if (auth && session.isPaired) {
                    setRequestProperty("Authorization", "Bearer ${session.appToken}")
                }
                // If both form and json are given, the form body is sent and json is ignored.
                if (form != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                    outputStream.use { it.write(encode(form).toByteArray()) }
                } else if (json != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                    outputStream.use { it.write(json.toString().toByteArray()) }
                }
            }
            // Reading responseCode sends the request. Bodies for 4xx/5xx come from errorStream,
            // which can be null.
            val code = conn.responseCode
            // An unreadable body becomes "", which falls into the non-JSON branch below instead of
            // failing the call.
            val body = try {
                if (code >= 400) conn.errorStream?.bufferedReader()?.readText() ?: ""
                else conn.inputStream.bufferedReader().readText()
            } catch (e: Exception) {
                ""
            }
            // Leading whitespace is dropped so a padded JSON body still passes the "{" check.
            val trimmed = body.trimStart()
            if (!trimmed.startsWith("{")) {
                // Not JSON: a captive-portal/HTML intercept, a gateway error page, or empty.
                val msg = when (code) {
                    // A 401 signs the user out even when the body isn't JSON, so a bare 401 page
                    // still ends the session.
                    401 -> { session.clear(); onAuthFailure?.invoke(); "Your session ended. Please sign in again." }
                    402 -> "Your subscription has expired. Contact your administrator."
                    in 500..599 -> "Server error ($code). Please try again."
                    else -> "No response from the server. Check your connection, or sign in to the network ($method $url)."
                }
                return@withContext ApiResult.Err(msg, unauthorized = code == 401)
            }
            val json = JSONObject(trimmed)
            // Order matters: 401 wins over everything, and an expired subscription wins over "ok":
            // true.
            when {
                code == 401 -> {
                    session.clear()
                    onAuthFailure?.invoke()
                    ApiResult.Err("Your session ended. Please sign in again.", unauthorized = true)
                }
                code == 402 || json.optBoolean("subscription_expired", false) ->
                    ApiResult.Err(json.optString("error", "Your subscription has expired."), false)
                json.optBoolean("ok", false) -> ApiResult.Ok(json)
                else -> ApiResult.Err(json.optString("error", "Request failed (HTTP $code)."), false)
            }
        } catch (e: Exception) {
            ApiResult.Err("Couldn't reach the server: ${e.message}", false)
        }
    }

    /**
     * A "q" entry in params replaces the q argument, because the right-hand map wins on duplicate
     * keys.
     */
    private suspend fun get(q: String, params: Map<String, String> = emptyMap()) =
        http("GET", query = mapOf("q" to q) + params)

    /**
     * A missing required field (getString/getJSONObject throwing) becomes an Err here, and an Err
     * passes through unchanged.
     */
    private fun <T> map(r: ApiResult<JSONObject>, fn: (JSONObject) -> T): ApiResult<T> = when (r) {
        is ApiResult.Ok -> try { ApiResult.Ok(fn(r.data)) } catch (e: Exception) {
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
     * Sent without a token so it works before sign-in. A response without "release" yields
     * Ok(null).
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
            // The seller layout is recognised by "sales" appearing without "collections". Any
            // other response needs "collections", or the call fails.
            val sales = j.getJSONObject("sales")
            val comm = j.optJSONObject("commission")
            val stock = j.optJSONObject("stock") ?: JSONObject()
            Summary.Seller(
                SellerSummary(
                    todayTzs = money(sales, "today_tzs"),
                    todayCash = money(sales, "today_cash_tzs"),
                    todayCount = sales.optInt("today_count"),
                    monthTzs = money(sales, "month_tzs"),
                    allTzs = money(sales, "all_tzs"),
                    monthCount = sales.optInt("month_count"),
                    commissionPct = comm?.let { money(it, "pct") },
                    commissionToday = comm?.let { money(it, "today_tzs") },
                    commissionMonth = comm?.let { money(it, "month_tzs") },
                    commissionAll = comm?.let { money(it, "all_tzs") },
                    stock = VOUCHER_STATUSES.associateWith { stock.optInt(it, 0) },
                ),
            )
        } else {
            val c = j.getJSONObject("collections")
            val v = j.optJSONObject("vouchers") ?: JSONObject()
            val d = j.optJSONObject("devices") ?: JSONObject()
            Summary.Ops(
                OpsSummary(
                    todayTzs = money(c, "today_tzs"),
                    monthTzs = money(c, "month_tzs"),
                    monthCash = money(c, "month_cash_tzs"),
                    pending = c.optInt("pending"),
                    stock = VOUCHER_STATUSES.associateWith { v.optInt(it, 0) },
                    activatedToday = j.optInt("activated_today"),
                    routersOnline = d.optInt("online"),
                    routersTotal = d.optInt("total"),
                ),
            )
        }
    }
}
