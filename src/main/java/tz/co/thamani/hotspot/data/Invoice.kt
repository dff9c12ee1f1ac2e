package tz.co.thamani.hotspot.data

/** One billing invoice; paidAt and pdfUrl are null until paid / issued. */
data class Invoice(
    val id: Long,
    val invoiceNo: String,
    val period: String,
    val kind: String,
    val dueDate: String,
    val status: String,
    val overdue: Boolean,
    val totalTzs: Double,
    val paidAt: String?,
    val pdfUrl: String?,
)
