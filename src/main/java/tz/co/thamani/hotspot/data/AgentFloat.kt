package tz.co.thamani.hotspot.data

/** Agent float: cash position and settlements. */
data class AgentFloat(
    val position: FloatPosition,
    val settlements: List<FloatSettlement>,
)
