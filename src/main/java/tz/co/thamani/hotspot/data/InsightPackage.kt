/*
 * Pairs a package name with its purchase count and revenue total.
 */
package tz.co.thamani.hotspot.data

data class InsightPackage(val name: String, val purchases: Int, val revenueTzs: Double)
