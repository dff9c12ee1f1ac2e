package tz.co.thamani.hotspot.data

/** One seller with their sales figures and stock. */
data class SellerRow(
    val id: Long,
    val name: String,
    val phone: String,
    val commissionPct: Double?,
    val status: String,
    val soldCount: Int,
    val monthTzs: Double,
    val allTzs: Double,
    val commissionOwedTzs: Double?,
    val salesMode: String,
    val stockLimit: Int,
    val stockHeld: Int,
)
