package tz.co.thamani.hotspot.data

/** One installed agent device. */
data class Device(
    val id: Long,
    val name: String,
    val deviceKey: String,
    val type: String,
    val operator: String,
    val online: Boolean,
    val lastCheckin: String,
    val activeUsers: Int?,
    val uptime: String?,
    val cpuLoad: String?,
    val rosVersion: String?,
    val agentVersion: String?,
    val capabilities: DeviceCapabilities,
    val model: String?,
    val placeId: Long?,
    val placeName: String?,
    val captive: Captive?,
    val mac: String = "",
)
