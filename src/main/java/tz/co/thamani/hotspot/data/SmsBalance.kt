/*
 * Holds an SMS balance; the three bonus counts default to zero when omitted.
 */
package tz.co.thamani.hotspot.data

data class SmsBalance(
    val enabled: Boolean,
    val display: String,
    val available: Int,
    val bonusBalance: Int = 0,
    val bonusEntitled: Int = 0,
    val bonusUsed: Int = 0,
)
