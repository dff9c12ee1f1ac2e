package tz.co.thamani.hotspot.data

/** One operator with lifetime revenue + device count. */
data class Operator(
    val id: Long,
    val name: String,
    val status: String,
    val devices: Int,
    val lifetimeTzs: Double,
)
