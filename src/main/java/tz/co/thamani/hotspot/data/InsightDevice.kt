package tz.co.thamani.hotspot.data

/**
 * Per-device totals that hold purchases and customers as separate counts.
 */
data class InsightDevice(val device: String, val purchases: Int, val revenueTzs: Double, val customers: Int)
