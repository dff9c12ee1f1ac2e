/*
 * Immutable revenue summary for one group: period totals, window sales, bucket series and
 * per-device breakdown.
 */
package tz.co.thamani.hotspot.data

data class Revenue(
    val group: String,
    val todayTzs: Double,
    val monthTzs: Double,
    val yearTzs: Double,
    val allTzs: Double,
    val windowTzs: Double,
    val windowSales: Int,
    val series: List<RevenueBucket>,
    val byDevice: List<RevenueDevice>,
)
