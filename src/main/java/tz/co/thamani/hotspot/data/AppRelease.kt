package tz.co.thamani.hotspot.data

/**
 * An available app release: version, release notes, download [url] and size.
 */
data class AppRelease(
    val versionName: String,
    val versionCode: Int,
    val notes: String?,
    val url: String,
    val sizeBytes: Long,
    val minAndroid: String?,
    val publishedAt: String?,
)
