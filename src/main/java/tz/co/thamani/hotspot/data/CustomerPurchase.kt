package tz.co.thamani.hotspot.data

/**
 * One customer purchase row.
 **/
data class CustomerPurchase(
    val orderId: String,
    val amountTzs: Double,
    val gateway: String,
    val status: String,
    val createdAt: String,
    val pkg: String,
    val device: String,
    val code: String?,
    val voucherStatus: String?,
    val type: String = "",
    val id: Long = 0,
)
