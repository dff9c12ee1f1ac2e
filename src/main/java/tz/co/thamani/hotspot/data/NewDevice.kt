/*
 * Holds a device key and a radiusSecret, which may be null.
 */
package tz.co.thamani.hotspot.data

data class NewDevice(val deviceKey: String, val radiusSecret: String?)
