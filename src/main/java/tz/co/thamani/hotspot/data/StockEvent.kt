package tz.co.thamani.hotspot.data

/** One stock event: seller, package, count and time. */
data class StockEvent(val seller: String, val pkg: String, val count: Int, val at: String)
