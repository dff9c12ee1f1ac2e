package tz.co.thamani.hotspot.data

/** Outcome of a voucher sale: the code, the login details and the sold package's amounts. */
data class SellResult(
    val code: String,
    val msisdn: String?,          // buyer's number, if one was given
    val loginUrl: String,
    val shareText: String,
    val smsRequested: Boolean,
    val smsSent: Boolean,
    // amounts of the package sold
    val pkgName: String,
    val pkgPriceTzs: Double,
    val pkgDurationMinutes: Int,
    val deviceName: String?,
    val totalValueTzs: Double,
)
