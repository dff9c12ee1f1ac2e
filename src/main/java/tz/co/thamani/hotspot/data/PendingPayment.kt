package tz.co.thamani.hotspot.data

/**
 * A payment kept while its voucher is still pending.
 */
data class PendingPayment(
    val orderId: String,
    val amountTzs: Double,
    val gateway: String,
    val msisdn: String,
    val createdAt: String,
    val pkg: String,
)
