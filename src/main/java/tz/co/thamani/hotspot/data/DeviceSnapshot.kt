package tz.co.thamani.hotspot.data

/** Last known state of one hotspot device. */
data class DeviceSnapshot(
    val id: Long,
    val name: String,
    val online: Boolean,
    val lastCheckin: String,
)
