/*
 * Groups usage totals for a span of days with source, category, app, domain and device lists;
 * hasData ignores domains and devices, so those alone still read as no data.
 */
package tz.co.thamani.hotspot.data

data class SitesUsage(
    val days: Int,
    val totalSightings: Long,
    val totalAppBytes: Long,
    val devicesReporting: Int,
    val clientsOnlineNow: Int,
    val note: String?,
    val sources: List<UsageSource>,
    val categories: List<UsageCategory>,
    val topApps: List<UsageApp>,
    val topDomains: List<UsageDomain>,
    val devices: List<SiteDevice>,
) {
    /** True when there are any categories or top apps. */
    val hasData: Boolean get() = categories.isNotEmpty() || topApps.isNotEmpty()
}
