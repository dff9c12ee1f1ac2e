package tz.co.thamani.hotspot.data

/** Voucher statuses, in lifecycle order; also the keys of the per-status stock maps. */
val VOUCHER_STATUSES = listOf("UNUSED", "ACTIVE", "EXPIRED", "BLOCKED")

/** A seller's sales modes: sell only, generate only, or both. */
val SALES_MODES = listOf("SELL", "GENERATE", "BOTH")
