package tz.co.thamani.hotspot.data

/**
 * failLabel is the only nullable field; every other value must be supplied.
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
    val failLabel: String?
)
