package tz.co.thamani.hotspot.data

/**
 * A hotspot package. Whether it's device-locked (bound to one specific router)
 * comes from `deviceId`.
 * `unusedCount` is the stock of unused vouchers under it.
 */
data class PackageInfo(
    val id: Long,
    val name: String,
    val priceTzs: Double,
    val durationMinutes: Int,
    val deviceId: Long?,
    val deviceName: String?,
    val unusedCount: Int,
    val active: Boolean,
    val rateLimit: String?,
    val dataLimitMb: Int,
    val archived: Boolean,
) {
    /**
     * Computed on each read from deviceId and not stored, so equals, copy and toString leave it
     * out.
     */
    val deviceLocked get() = deviceId != null
}
