/*
 * Holds one site's summary, read from a JSON object by the factory below, which turns absent or
 * null fields into empty strings, nulls, zeros or false instead of failing.
 */
package tz.co.thamani.hotspot.data

import org.json.JSONObject

/** One place (site). `devices` is a count. */
data class Place(
    val id: Long,
    val name: String,
    val location: String,
    val notes: String?,
    val status: String,
    val lat: Double?,
    val lng: Double?,
    val mapsUrl: String?,
    val devices: Int,
    val online: Boolean,
    val activeUsers: Int,
    val mikrotik: Int,
    val reyee: Int,
    val omada: Int,
    val portalConflict: Boolean,
    val gmapsQuery: String? = null,
) {
    companion object {
        /**
         * isNull is true for both a missing key and JSON null, so location becomes "" while notes
         * and mapsUrl become null, and a blank notes or maps_url also becomes null. The three
         * vendor counts come from the nested "mix" object: {"mix":{"reyee":2}} gives mikrotik 0,
         * reyee 2, omada 0, and no "mix" gives all zeros. gmapsQuery is not read here, so it stays
         * null.
         */
        fun from(o: JSONObject): Place = Place(
            id             = o.optLong("id"),
            name           = o.optString("name"),
            location       = if (o.isNull("location")) "" else o.optString("location"),
            notes          = if (o.isNull("notes")) null else o.optString("notes").ifBlank { null },
            status         = o.optString("status", "ACTIVE"),
            lat            = if (o.isNull("lat")) null else o.optDouble("lat"),
            lng            = if (o.isNull("lng")) null else o.optDouble("lng"),
            mapsUrl        = if (o.isNull("maps_url")) null else o.optString("maps_url").ifBlank { null },
            devices        = o.optInt("devices"),
            online         = o.optBoolean("online"),
            activeUsers    = o.optInt("active_users"),
            mikrotik       = o.optJSONObject("mix")?.optInt("mikrotik") ?: 0,
            reyee          = o.optJSONObject("mix")?.optInt("reyee") ?: 0,
            omada          = o.optJSONObject("mix")?.optInt("omada") ?: 0,
            portalConflict = o.optBoolean("portal_conflict", false),
        )
    }
}
