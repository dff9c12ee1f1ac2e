package tz.co.thamani.hotspot.data

/** Outcome reported for a device job. */
data class DeviceJobResult(
    val jobId: String,
    val delivery: String,
    val detail: String?,
)
