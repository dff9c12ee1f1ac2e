/*
 * Part of the ApiServer stand-in: the replacement server's whole state in memory, its seed, and the dispatch of each
 * request to the area that serves it.
 */
package tz.co.thamani.hotspot.stubs

import org.json.JSONArray
import org.json.JSONObject
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * The replacement server's state: the whole world in memory, and the dispatch of each request to the area
 * that serves it (SessionRequests.kt, and one file per further area).
 */
class World {
    data class Operator(val id: Long, var name: String, var paidUntil: LocalDate, var teamFloatLimitTzs: Double = 0.0)
    data class User(
        val id: Long, var name: String, val role: String, var login: String, var password: String,
        val operatorId: Long?, var commissionPct: Double? = null, var suspended: Boolean = false,
        var deviceIds: List<Long> = emptyList(), var salesMode: String = if (role == "SALES") "SELL" else "BOTH",
        var canGenerate: Boolean = role != "SALES", var stockLimit: Int = 0, var serviceBlocked: Boolean = false,
        var blockedReason: String? = null, var blockedMessage: String? = null, var paymentsReady: Boolean = true,
        var kycStatus: String? = "VERIFIED", var canDemo: Boolean = false, var phone: String = "",
        var floatLimitTzs: Double = 0.0,
        var kycDaysLeft: Int? = null, var paymentsAcknowledged: Boolean = false,
    ) { val isSales get() = role == "SALES"; val isAdmin get() = role == "ADMIN" }
    data class Package(
        val id: Long, val operatorId: Long, var name: String, var priceTzs: Double, var durationMinutes: Int,
        var deviceId: Long? = null, var archived: Boolean = false, var rateLimit: String? = null, var dataLimitMb: Int = 0,
    )
    data class Place(
        val id: Long, val operatorId: Long, var name: String, var location: String = "", var notes: String? = null,
        var status: String = "ACTIVE", var lat: Double? = null, var lng: Double? = null,
    )
    data class Device(
        val id: Long, val operatorId: Long, var name: String, val deviceKey: String, var type: String = "MIKROTIK",
        var placeId: Long? = null, var online: Boolean = true, var lastCheckin: String = now(),
        var radiusSecret: String = "", var nasIp: String? = null, var model: String? = null,
        val capabilities: MutableMap<String, Any> = mutableMapOf(),
    )
    data class Voucher(
        val id: Long, val code: String, val operatorId: Long, val packageId: Long, var deviceId: Long?,
        var status: String = "UNUSED", val createdBy: Long? = null, var soldBy: Long? = null, var soldTo: String? = null,
        val createdAt: String = now(), var firstUsedAt: String? = null, var expiresAt: String = "", val isDemo: Boolean = false,
    )
    /** A voucher sold, by a seller's hand (cash) or by the customer's mobile-money payment. */
    data class Sale(
        val id: Long, val operatorId: Long, val voucherId: Long, val sellerId: Long?, val amountTzs: Double,
        val gateway: String, val msisdn: String, val paidAt: String,
    )
    /** A mobile-money payment attempt from the captive portal. */
    data class Payment(
        val id: Long, val operatorId: Long, val orderId: String, val amountTzs: Double, var status: String,
        val msisdn: String, val packageId: Long, val createdAt: String, var failReason: String? = null,
    )
    /** A client online at a device now. */
    data class OnlineSession(
        val operatorId: Long, val deviceId: Long, val voucher: String, val sinceEpochMs: Long, val clientMac: String,
        val ip: String, val source: String, var upBytes: Long = 0, var downBytes: Long = 0,
    )
    data class Release(val versionName: String, val versionCode: Int, val url: String, val notes: String?)

    val operators = mutableListOf<Operator>()
    val users = mutableListOf<User>()
    /** token → user id; a revoked token is removed. */
    val tokens = mutableMapOf<String, Long>()
    val packages = mutableListOf<Package>()
    val places = mutableListOf<Place>()
    val devices = mutableListOf<Device>()
    val vouchers = mutableListOf<Voucher>()
    val sales = mutableListOf<Sale>()
    val payments = mutableListOf<Payment>()
    val online = mutableListOf<OnlineSession>()
    var release: Release? = null
    /** SMS the server was asked to send (msisdn to text); no gateway is rebuilt (VoucherRequests.kt). */
    val smsOut = mutableListOf<Pair<String, String>>()
    /** Settlements and write-offs against agents' floats (FloatRequests.kt). */
    val floatLedger = mutableListOf<FloatEntry>()
    /** Device jobs, Wi-Fi networks, access points, check-in vitals, devices whose portal binding is learned (DeviceRequests.kt). */
    val deviceJobs = mutableListOf<DeviceJob>()
    val wifiNetworks = mutableListOf<WifiNet>()
    val accessPoints = mutableListOf<AccessPointRec>()
    val vitals = mutableMapOf<Long, DeviceVitals>()
    val portalBound = mutableSetOf<Long>()
    /** Billing terms, invoices and their payments, usage reports, SMS credits bought, vouchers granted by payments (AccountRequests.kt). */
    val billingTerms = mutableMapOf<Long, BillingTerms>()
    val invoices = mutableListOf<PlatformInvoice>()
    val invoicePayments = mutableListOf<InvoicePayment>()
    val siteHits = mutableListOf<SiteHit>()
    var smsCredits = 500
    var smsEnabled = true
    val paidVouchers = mutableMapOf<String, Long>()
    private var nextId = 1000L
    fun id() = nextId++

    fun lapsed(u: User) = u.operatorId?.let { op -> operator(op).paidUntil.isBefore(LocalDate.now()) } ?: false
    fun operator(id: Long) = operators.first { it.id == id }

    /** What the account may see: the admin sees every operator's, anyone else only their operator's. */
    fun visible(u: User, operatorId: Long) = u.isAdmin || u.operatorId == operatorId
    fun packagesOf(u: User) = packages.filter { visible(u, it.operatorId) }
    fun devicesOf(u: User) = devices.filter { visible(u, it.operatorId) }
    fun placesOf(u: User) = places.filter { visible(u, it.operatorId) }
    fun vouchersOf(u: User) = vouchers.filter { visible(u, it.operatorId) && (!u.isSales || it.createdBy == u.id || it.soldBy == u.id) }
    fun salesOf(u: User) = sales.filter { visible(u, it.operatorId) && (!u.isSales || it.sellerId == u.id) }

    /** Each area's requests by name; an area adds its map here. */
    private val handlers: Map<String, (ApiServer.Req) -> JSONObject> by lazy {
        sessionRequests() + voucherRequests() + insightRequests() + placeRequests() + deviceRequests() + sellerRequests() + floatRequests() + accountRequests()
    }

    fun handle(r: ApiServer.Req): JSONObject =
        handlers[r.name]?.invoke(r) ?: throw ApiServer.Refused("Unknown request: ${r.name}")

    fun ok() = JSONObject().put("ok", true)
    fun <T> JSONArray.addAll(items: Iterable<T>, f: (T) -> JSONObject) = apply { items.forEach { put(f(it)) } }

    companion object {
        /** Requests served without a bearer token. */
        val OPEN = setOf("login", "app_version", "payment_status")

        /** Password of the seeded operator and admin sign-ins (README lists them). */
        const val PASSWORD = "hotspot123"

        private val STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
        fun stamp(t: LocalDateTime): String = t.format(STAMP)
        fun now(): String = stamp(LocalDateTime.now())

        fun seed() = World().apply {
            val year = LocalDate.now().plusYears(1)
            operators += Operator(1, "Mwanga WiFi", year)
            operators += Operator(2, "Pwani Net", year)
            users += User(1, "Platform Admin", "ADMIN", "admin@platform.test", PASSWORD, null)
            users += User(2, "Amina Mwanga", "OPERATOR", "amina@mwanga.test", PASSWORD, 1, canDemo = true)
            users += User(3, "Baraka Pwani", "OPERATOR", "baraka@pwani.test", PASSWORD, 2)
            users += User(4, "Juma Seller", "SALES", "juma@mwanga.test", "juma4567", 1, commissionPct = 10.0,
                phone = "255712000004")
            places += Place(11, 1, "Kariakoo Market", "Dar es Salaam", lat = -6.8190, lng = 39.2740)
            places += Place(12, 1, "Mlimani Hostel", "Ubungo")
            places += Place(21, 2, "Bagamoyo Beach", "Bagamoyo")
            val caps = mutableMapOf<String, Any>("portal_pages" to true, "walled_garden" to true, "agent_update" to true,
                "ssid_rename" to true, "live_online" to true, "portal_push" to true, "ap_inventory" to true, "site_usage" to "radius")
            devices += Device(101, 1, "Kariakoo Router", "dk-kariakoo-101", "MIKROTIK", 11, radiusSecret = "rs-101",
                model = "hAP ac2", capabilities = caps)
            devices += Device(102, 1, "Hostel AP", "dk-hostel-102", "OMADA", 12, online = false, radiusSecret = "rs-102")
            devices += Device(201, 2, "Beach Router", "dk-beach-201", "MIKROTIK", 21, radiusSecret = "rs-201")
            packages += Package(31, 1, "1 Hour", 500.0, 60)
            packages += Package(32, 1, "1 Day", 1000.0, 1440, rateLimit = "2M/2M")
            packages += Package(33, 1, "Hostel Week", 5000.0, 10080, deviceId = 102)
            packages += Package(41, 2, "2 Hours", 700.0, 120)
            var n = 0
            fun voucher(op: Long, pkg: Long, dev: Long?, status: String = "UNUSED", by: Long? = null) =
                Voucher(id(), "V%05d".format(++n * 7919 % 100000), op, pkg, dev, status, createdBy = by).also { vouchers += it }
            repeat(6) { voucher(1, 31, 101) }
            repeat(4) { voucher(1, 32, 101) }
            repeat(2) { voucher(1, 33, 102) }
            repeat(3) { voucher(2, 41, 201) }
            repeat(2) { voucher(1, 31, 101, by = 4) }
            // history: sold vouchers, some in use, some expired, one by the seller for cash
            val today = LocalDateTime.now().withHour(9).withMinute(15).withSecond(0)
            listOf(Triple(31L, 0L, "ACTIVE"), Triple(32L, 1L, "EXPIRED"), Triple(31L, 3L, "EXPIRED")).forEach { (pkg, daysAgo, st) ->
                val v = voucher(1, pkg, 101, st).apply { soldTo = "255754000111"; firstUsedAt = stamp(today.minusDays(daysAgo)) }
                val p = packages.first { it.id == pkg }
                sales += Sale(id(), 1, v.id, null, p.priceTzs, "MPESA", "255754000111", stamp(today.minusDays(daysAgo)))
                payments += Payment(id(), 1, "ORD-${v.id}", p.priceTzs, "SUCCESS", "255754000111", pkg, stamp(today.minusDays(daysAgo)))
            }
            voucher(1, 31, 101, "ACTIVE", by = 4).apply { soldBy = 4; soldTo = "255765000222"; firstUsedAt = stamp(today) }
                .also { sales += Sale(id(), 1, it.id, 4, 500.0, "CASH", "255765000222", stamp(today)) }
            payments += Payment(id(), 1, "ORD-FAIL-1", 1000.0, "FAILED", "255711000333", 32, stamp(today.minusDays(1)),
                failReason = "Insufficient balance")
            online += OnlineSession(1, 101, vouchers.first { it.status == "ACTIVE" }.code, System.currentTimeMillis() - 25 * 60_000,
                "AA:BB:CC:00:11:22", "10.5.50.23", "radius")
            seedDevices()
            seedAccounts()
        }
    }
}
