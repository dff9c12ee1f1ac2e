package tz.co.thamani.hotspot.data

/** ---- Insights ---- */
data class InsightDay(val day: String, val purchases: Int, val revenueTzs: Double, val cashTzs: Double)
