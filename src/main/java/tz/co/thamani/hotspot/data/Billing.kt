package tz.co.thamani.hotspot.data

/**
 * Reseller-facing billing snapshot: billing mode, fees, this month's total and
 * due date, the unpaid balance, whether service is blocked, and the invoices.
 */
data class Billing(
    val billingMode: String,
    val deviceFeeTzs: Double,
    val commissionPct: Double,
    val graceDays: Int,
    val serviceBlocked: Boolean,
    val blockedMessage: String?,
    val thisMonthTotalTzs: Double,
    val thisMonthDueDate: String?,
    val unpaidTotalTzs: Double,
    val invoices: List<Invoice>,
)
