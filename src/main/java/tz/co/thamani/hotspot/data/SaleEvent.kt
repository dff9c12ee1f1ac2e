/*
 * Immutable record of one sale event, with all five fields held as plain strings.
 */
package tz.co.thamani.hotspot.data

data class SaleEvent(
    val code: String,
    val at: String,
    val pkg: String,
    val device: String,
    val seller: String,
)
