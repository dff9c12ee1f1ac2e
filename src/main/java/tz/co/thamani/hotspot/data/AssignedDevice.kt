package tz.co.thamani.hotspot.data

/**
 * A device assigned to a reseller, identified by [id] and shown by [name].
 */
data class AssignedDevice(
    val id: Long,
    val name: String,
)
