package tz.co.thamani.hotspot.data

/** The insights report over [days]: daily revenue, peak window, packages, devices, customers, trials, findings. */
data class Insights(
    val days: Int,
    val daily: List<InsightDay>,
    val peakFromHour: Int?,
    val peakToHour: Int?,
    val peakSharePct: Int?,
    val topPackages: List<InsightPackage>,
    val byDevice: List<InsightDevice>,
    val customersWithPhone: Int,
    val repeatCustomers: Int,
    val repeatPct: Int,
    val trialsGranted: Int,
    val trialsConverted: Int,
    val conversionPct: Int,
    val roamingCustomers: Int,
    val topCustomers: List<TopCustomer>,
    val findings: List<InsightFinding>,
)
