/*
 * Holds the feature flags reported for one agent and decodes them from a JSON object whose
 * snake_case keys map one-to-one onto the fields.
 */
package tz.co.thamani.hotspot.data

import org.json.JSONObject

/** What the selected agent can do. */
data class DeviceCapabilities(
    val portalPages: Boolean,
    val walledGarden: Boolean,
    val agentUpdate: Boolean,
    val ssidRename: Boolean,
    val liveOnline: Boolean,
    val radiusSessions: Boolean,
    val healthMetrics: Boolean,
    val siteUsage: String,
    val apInventory: Boolean,
    val adoptAps: Boolean,
    val placeApBySerial: Boolean,
    val portalPush: Boolean,
) {
    companion object {
        /**
         * With a null object every flag is false and siteUsage is "none"; with an object, a
         * missing key gives false through optBoolean, but a missing site_usage gives an empty
         * string rather than "none", because optString returns "" in that case.
         */
        fun from(o: JSONObject?) = DeviceCapabilities(
            portalPages = o?.optBoolean("portal_pages") ?: false,
            walledGarden = o?.optBoolean("walled_garden") ?: false,
            agentUpdate = o?.optBoolean("agent_update") ?: false,
            ssidRename = o?.optBoolean("ssid_rename") ?: false,
            liveOnline = o?.optBoolean("live_online") ?: false,
            radiusSessions = o?.optBoolean("radius_sessions") ?: false,
            healthMetrics = o?.optBoolean("health_metrics") ?: false,
            siteUsage = o?.optString("site_usage") ?: "none",
            apInventory = o?.optBoolean("ap_inventory") ?: false,
            adoptAps = o?.optBoolean("adopt_aps") ?: false,
            placeApBySerial = o?.optBoolean("place_ap_by_serial") ?: false,
            portalPush = o?.optBoolean("portal_push") ?: false,
        )
    }
}
