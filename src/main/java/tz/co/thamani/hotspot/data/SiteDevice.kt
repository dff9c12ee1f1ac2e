/*
 * Plain value holder for one device's counts; clientsNow, note and usageCountedOn may be null.
 */
package tz.co.thamani.hotspot.data

data class SiteDevice(
    val device: String,
    val deviceType: String,
    val source: String,
    val sightings: Long,
    val sessionBytes: Long,
    val clientsNow: Int?,
    val liveSessionBytes: Long,
    val note: String?,
    val usageCountedOn: String?,
)
