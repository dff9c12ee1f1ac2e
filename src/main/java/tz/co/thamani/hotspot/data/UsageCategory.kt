/*
 * Per-category record holding two separate percentages, sharePct and bytesSharePct, beside
 * sighting and byte totals.
 */
package tz.co.thamani.hotspot.data

data class UsageCategory(
    val key: String,
    val label: String,
    val sharePct: Double,
    val sightings: Long,
    val totalBytes: Long,
    val bytesSharePct: Double
)
