package tz.co.thamani.hotspot.data

/**
 * All fields take part in equals and hashCode, so identical rows collapse in sets.
 */
data class SaleRow(
    val paidAt: String,
    val amountTzs: Double,
    val gateway: String,
    val msisdn: String,
    val code: String,
    val pkg: String,
    val device: String,
    val seller: String,
    val mac: String = "",
)
