package tz.co.thamani.hotspot.data

/**
 * failLabel and paidAt are the only nullable fields; every other value must be supplied.
 */
data class Transaction(
    val id: Long,
    val orderId: String,
    val amountTzs: Double,
    val status: String,
    val gateway: String,
    val msisdn: String,
    val createdAt: String,
    val pkg: String,
    val failLabel: String?,
    val paidAt: String? = null,
)
