package tz.co.thamani.hotspot.data

import org.json.JSONObject

/**
 * Snapshot of the captive-portal state reported by the backend.
 */
data class Captive(
    val active: Boolean,
    val by: String?,
    /** State string; "UNKNOWN" when the backend omits it. */
    val state: String,
    val ssid: String?,
    val checkedAt: String?,
    val note: String?,
) {
    companion object {
        /** Parse the JSON block. Returns null when [o] is null; blank strings become null. */
        fun from(o: JSONObject?): Captive? = o?.let {
            // The isNull checks keep an explicit JSON null, or a missing key, from coming through
            // optString as text. A missing "active" counts as false; a missing "state" becomes
            // "UNKNOWN".
            Captive(
                active = it.optBoolean("active", false),
                by = if (it.isNull("by")) null else it.optString("by").ifBlank { null },
                state = it.optString("state", "UNKNOWN"),
                ssid = if (it.isNull("ssid")) null else it.optString("ssid").ifBlank { null },
                checkedAt = if (it.isNull("checked_at")) null else it.optString("checked_at").ifBlank { null },
                note = if (it.isNull("note")) null else it.optString("note").ifBlank { null },
            )
        }
    }
}
