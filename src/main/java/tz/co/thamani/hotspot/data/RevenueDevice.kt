/*
 * Holds one device's sales, revenue, cash and customer figures.
 */
package tz.co.thamani.hotspot.data

/**
 * The last five properties have defaults, so callers may omit them; among the rest, only deviceId
 * accepts null.
 */
data class RevenueDevice(
    val deviceId: Long?,
    val device: String,
    val sales: Int,
    val revenueTzs: Double,
    val cashTzs: Double,
    val customers: Int,
    val kind: String? = null,
    val bandwidthMb: Int? = null,
    val credits: Int? = null,
    val voucherMuted: Boolean = false,
    val adminMuted: Boolean = false,
)
