package tz.co.thamani.hotspot.data

/** A seller together with their float [FloatPosition]. */
data class SellerFloat(val sellerId: Long, val name: String, val position: FloatPosition)
