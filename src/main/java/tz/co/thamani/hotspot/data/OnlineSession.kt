package tz.co.thamani.hotspot.data

/** A hotspot client currently active on this router. */
data class OnlineSession(
    val voucher: String,
    val sinceEpochMs: Long,
    val minutesLeft: Int?,
    val clientMac: String,
    val ip: String,
    val upBytes: Long,
    val downBytes: Long,
    val device: String,
    val source: String,
)
