package tz.co.thamani.hotspot.data

/** Per-package voucher counts plus the value of the unused ones. */
data class VoucherPackageGroup(
    val packageId: Long,
    val pkg: String,
    val priceTzs: Double,
    val total: Int,
    val unused: Int,
    val active: Int,
    val expired: Int,
    val blocked: Int,
    val unusedValueTzs: Double,
)
