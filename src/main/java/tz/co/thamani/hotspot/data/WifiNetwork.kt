/*
 * Holds one Wi-Fi network's id, name, state, encryption and hidden flag.
 */
package tz.co.thamani.hotspot.data

data class WifiNetwork(
    val ssidId: Long,
    val name: String,
    val state: String,
    val encryption: String,
    val hidden: Boolean,
)
