package tz.co.thamani.hotspot.data

/**
 * A whole place — its devices, access points, public IPs and usage.
 */
data class PlaceDetail(
    val place: Place,
    val devices: List<Device>,
    val accessPoints: List<AccessPoint>,
    val publicIps: List<String>,
    val portalConflict: String?,
    val usage: PlaceUsage?,
)
