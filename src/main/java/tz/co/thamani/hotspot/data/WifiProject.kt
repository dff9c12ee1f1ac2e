package tz.co.thamani.hotspot.data

/** A project's Wi-Fi networks and whether its portal-gateway binding is known. */
data class WifiProject(
    val networks: List<WifiNetwork>,
    val portalBindingKnown: Boolean,
    val note: String?,
)
