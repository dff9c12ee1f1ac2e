/*
 * Immutable usage totals: day, session and customer counts, byte volume and revenue.
 */
package tz.co.thamani.hotspot.data

data class PlaceUsage(
    val days: Int,
    val sessions: Int,
    val customers: Int,
    val bytes: Long,
    val revenueTzs: Double,
)
