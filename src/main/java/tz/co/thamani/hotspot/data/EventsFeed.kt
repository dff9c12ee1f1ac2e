package tz.co.thamani.hotspot.data

/**
 * Incremental changes since the last cursor.
 */
data class EventsFeed(
    val nowCursor: Long,
    val sales: List<SaleEvent>,
    val activations: List<ActivationEvent>,
    val stockGenerated: List<StockEvent>,
    val deviceStatus: List<DeviceSnapshot>,
)
