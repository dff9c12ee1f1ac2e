package tz.co.thamani.hotspot.data

/** A voucher list page plus its per-package groups. */
data class VoucherPage(
    val groups: List<VoucherPackageGroup>,
    val rows: List<VoucherRow>,
)
