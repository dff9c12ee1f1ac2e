package tz.co.thamani.hotspot.data

/** One recommended action, with the reason behind it and its measured impact in TZS. */
data class InsightFinding(val title: String, val type: String, val hint: String, val because: String, val impactTzs: Double)
