/*
 * Holds one float settlement: an amount in TZS, a time, a status, and an optional note and
 * recorder.
 */
package tz.co.thamani.hotspot.data

data class FloatSettlement(
    val amountTzs: Double,
    val at: String,
    val status: String,
    val note: String?,
    val recordedBy: String?,
)
