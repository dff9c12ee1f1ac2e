/*
 * Per-app byte total tagged with category and vendor group; sharePct defaults to 0.0 unless
 * supplied.
 */
package tz.co.thamani.hotspot.data

data class UsageApp(
    val app: String,
    val category: String,
    val vendorGroup: String,
    val totalBytes: Long,
    val sharePct: Double = 0.0,
)
