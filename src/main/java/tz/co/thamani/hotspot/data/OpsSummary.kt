/*
 * Bundles revenue totals, pending and activation counts, voucherStock counts by key, and online
 * versus total devices.
 */
package tz.co.thamani.hotspot.data

data class OpsSummary(
    val todayTzs: Double,
    val monthTzs: Double,
    val monthCashTzs: Double,
    val pending: Int,
    val voucherStock: Map<String, Int>,
    val activatedToday: Int,
    val devicesOnline: Int,
    val devicesTotal: Int,
)
