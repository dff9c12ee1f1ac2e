package tz.co.thamani.hotspot.data

/** One activation entry. */
data class ActivationEvent(
    val code: String,
    val at: String,
    val pkg: String,
    val device: String,
    val seller: String,
)
