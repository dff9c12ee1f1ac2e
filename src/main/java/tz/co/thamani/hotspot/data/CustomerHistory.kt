package tz.co.thamani.hotspot.data

/**
 * Result of a phone-number lookup: purchase count, total spent and the
 * purchases made by that phone number.
 */
data class CustomerHistory(
    val msisdn: String,
    val purchases: Int,
    val totalSpentTzs: Double,
    val history: List<CustomerPurchase>,
)
