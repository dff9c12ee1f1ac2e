/*
 * Value record pairing a domain with its sighting count and category string.
 */
package tz.co.thamani.hotspot.data

data class UsageDomain(val domain: String, val sightings: Long, val category: String)
