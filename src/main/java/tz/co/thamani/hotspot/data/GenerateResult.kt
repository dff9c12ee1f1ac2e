/*
 * Reports a generation outcome: how many codes were generated versus requested, the codes
 * themselves, their package, device and total value.
 */
package tz.co.thamani.hotspot.data

data class GenerateResult(
    val generated: Int,
    val requested: Int,
    val codes: List<String>,
    val pkgName: String,
    val pkgPriceTzs: Double,
    val pkgDurationMinutes: Int,
    val deviceName: String?,
    val totalValueTzs: Double,
    val isDemo: Boolean,
    val note: String?,
)
