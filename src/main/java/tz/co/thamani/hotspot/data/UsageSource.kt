/*
 * Value record describing a usage source by type, unit, device count and vendor.
 */
package tz.co.thamani.hotspot.data

data class UsageSource(val type: String, val unit: String, val devices: Int, val vendor: String)
