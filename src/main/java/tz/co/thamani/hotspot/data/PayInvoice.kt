package tz.co.thamani.hotspot.data

/** Compact invoice snapshot. */
data class PayInvoice(
    val orderId: String,
    val gateway: String,
    val msisdn: String,
    val amountTzs: Double,
    val invoiceNo: String,
)
