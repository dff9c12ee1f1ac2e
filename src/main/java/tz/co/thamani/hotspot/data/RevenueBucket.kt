/*
 * Holds one series bucket's sale count and revenue, split into cash and gateway amounts.
 */
package tz.co.thamani.hotspot.data

data class RevenueBucket(
    val bucket: String,
    val sales: Int,
    val revenueTzs: Double,
    val cashTzs: Double,
    val gatewayTzs: Double,
)
