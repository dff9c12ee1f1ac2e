package tz.co.thamani.hotspot.data

/** One voucher in a voucher list. */
data class VoucherRow(
    val id: Long,
    val code: String,
    val status: String,
    val pkg: String,
    val packageId: Long,
    val priceTzs: Double,
    val device: String,
    val seller: String,
    val mine: Boolean,
    val isDemo: Boolean,
    val soldTo: String?,
    val createdAt: String,
    val firstUsedAt: String?,
    val expiresAt: String,
    val minutesLeft: Int?,
    val createdBy: String?,
)
