/*
 * Immutable per-customer summary; firstSeen defaults to null and roaming to false when omitted.
 */
package tz.co.thamani.hotspot.data

data class TopCustomer(val msisdn: String, val purchases: Int, val spendTzs: Double, val lastSeen: String,
    val firstSeen: String? = null, val roaming: Boolean = false)
