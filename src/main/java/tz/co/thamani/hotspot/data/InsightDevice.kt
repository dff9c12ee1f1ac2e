/*
 * Holds per-device purchase, revenue and customer totals; the other fields default to null or
 * false when not supplied.
 */
package tz.co.thamani.hotspot.data

data class InsightDevice(val device: String, val purchases: Int, val revenueTzs: Double, val customers: Int,
    val kind: String? = null, val location: Place? = null, val bandwidthMb: Int? = null, val credits: Int? = null,
    val voucherMuted: Boolean = false, val adminMuted: Boolean = false)
