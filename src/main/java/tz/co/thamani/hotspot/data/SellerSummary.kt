package tz.co.thamani.hotspot.data

/**
 * A seller's sales totals and commission figures. `null` commission fields
 * mean no commission value is available.
 */
data class SellerSummary(
    val todayTzs: Double,
    val todayCashTzs: Double,     // cash collected today
    val todayCount: Int,
    val monthTzs: Double,
    val allTzs: Double,
    val monthCount: Int,
    val commissionPct: Double?,
    val commissionTodayTzs: Double?,
    val commissionMonthTzs: Double?,
    val commissionAllTzs: Double?,
    val stock: Map<String, Int>,
) {
    /** Handover = today's cash collected minus today's commission. */
    val handoverTzs: Double get() = (todayCashTzs - (commissionTodayTzs ?: 0.0))
}
