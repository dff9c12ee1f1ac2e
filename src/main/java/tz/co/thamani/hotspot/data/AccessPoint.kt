/*
 * Holds one access point's details as an immutable value with generated equality, hashing and
 * copy.
 */
package tz.co.thamani.hotspot.data

/**
 * Only clients, placeId, place and adoption may be null.
 */
data class AccessPoint(
    val sn: String,
    val mac: String,
    val name: String,
    val model: String,
    val role: String,
    val firmware: String,
    val online: Boolean,
    val clients: Int?,
    val localIp: String,
    val placeId: Long?,
    val place: String?,
    val adoption: String?,
    val vendor: String,
)
