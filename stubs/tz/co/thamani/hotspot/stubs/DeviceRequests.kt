/*
 * Part of the ApiServer stand-in: the devices area (q=devices, device_job, set_ssid, q=wifi, set_portal,
 * q=access_points, sync_aps). The routers themselves are not rebuilt: a job, an SSID change or a portal mode is
 * recorded against the device in the World's state, and every read is answered from that state.
 */
package tz.co.thamani.hotspot.stubs

import org.json.JSONArray
import org.json.JSONObject

/** A job queued for a device's agent; no router runs it here, so it stays QUEUED. */
data class DeviceJob(val id: Long, val deviceId: Long, val job: String, val byUser: Long, val at: String, var status: String = "QUEUED")

/** One Wi-Fi network (SSID) a device broadcasts, with its portal mode: PORTAL (selling), FREE (open) or DOWN. */
data class WifiNet(
    val ssidId: Long, val deviceId: Long, var name: String, var mode: String = "PORTAL",
    val encryption: String = "", val hidden: Boolean = false,
)

/**
 * An access point behind a device, as its vendor cloud reports it. [mirrored] is whether the server's copy has
 * caught up with the cloud (q=access_points lists only mirrored ones; sync_aps mirrors the device's now).
 */
data class AccessPointRec(
    val sn: String, val deviceId: Long, val mac: String, var name: String, val model: String, val vendor: String,
    var online: Boolean = true, var clients: Int? = null, val localIp: String = "", var placeId: Long? = null,
    var adoption: String? = null, val role: String = "AP", val firmware: String = "", var mirrored: Boolean = true,
)

/** What a device's agent reported at its last check-in (the row's vitals). */
data class DeviceVitals(val uptime: String, val cpuLoad: String, val rosVersion: String, val agentVersion: String)

/** Networks, access points and vitals of the seeded devices (called from [World.seed]). */
fun World.seedDevices() {
    wifiNetworks += WifiNet(id(), 101, "Kariakoo WiFi", "PORTAL")
    wifiNetworks += WifiNet(id(), 101, "Kariakoo Staff", "DOWN", encryption = "WPA2", hidden = true)
    portalBound += 101L
    vitals[101] = DeviceVitals("3d 4h", "12%", "7.14.2", "1.8.0")
    accessPoints += AccessPointRec("G1QH4CX001", 101, "58:B4:BB:10:00:01", "Stall Row AP", "RAP2200", "ruijie",
        clients = 7, localIp = "10.5.50.11", placeId = 11, adoption = "ADOPTED")
    accessPoints += AccessPointRec("G1QH4CX002", 101, "58:B4:BB:10:00:02", "", "RAP1200", "ruijie", online = false,
        clients = 0, localIp = "10.5.50.12", placeId = 11)
}

fun World.deviceRequests(): Map<String, (ApiServer.Req) -> JSONObject> = mapOf(
    "devices" to { r -> ok().put("devices", JSONArray().addAll(devicesFor(r.me)) { deviceJson(it) }) },
    "device_job" to { r ->
        val d = controlled(r, "device_id")
        val job = r.need("job")
        val allowed = mapOf("PORTAL_PAGES" to "portal_pages", "WALLED_GARDEN" to "walled_garden", "AGENT_UPDATE" to "agent_update")
        if (d.capabilities[allowed[job]] != true) throw ApiServer.Refused("${d.name} can't run $job.")
        val j = DeviceJob(id(), d.id, job, r.me.id, World.now()).also { deviceJobs += it }
        ok().put("job_id", j.id).put("delivery", if (d.online) "TUNNEL" else "NEXT_CHECKIN")
            .put("detail", if (d.online) "" else "${d.name} is offline; the job runs at its next check-in.")
    },
    "set_ssid" to { r ->
        val d = controlled(r, "device_id")
        if (d.capabilities["ssid_rename"] != true) throw ApiServer.Refused("${d.name} can't rename its Wi-Fi.")
        val ssid = r.need("ssid").trim()
        if (ssid.isEmpty() || ssid.toByteArray().size > 32) throw ApiServer.Refused("A Wi-Fi name is 1 to 32 characters.")
        val net = wifiNetworks.firstOrNull { it.deviceId == d.id } ?: WifiNet(id(), d.id, "").also { wifiNetworks += it }
        val was = net.name
        net.name = ssid
        ok().put("was", was)
    },
    "wifi" to { r ->
        val d = device(r, "device")
        ok().put("networks", JSONArray().addAll(wifiNetworks.filter { it.deviceId == d.id }) {
            JSONObject().put("ssid_id", it.ssidId).put("name", it.name).put("state", stateOf(it.mode))
                .put("encryption", it.encryption).put("hidden", it.hidden)
        }).put("portal_binding_known", d.id in portalBound)
    },
    "set_portal" to { r ->
        val d = controlled(r, "device_id")
        if (d.capabilities["portal_push"] != true) throw ApiServer.Refused("${d.name} can't push the portal.")
        val net = wifiNetworks.firstOrNull { it.deviceId == d.id && it.ssidId == r.long("ssid_id") }
            ?: throw ApiServer.Refused("No such network on ${d.name}.")
        val mode = r.need("mode")
        if (mode !in setOf("PORTAL", "FREE", "DOWN")) throw ApiServer.Refused("Unknown mode $mode.")
        if (mode == "FREE" && r.str("confirm") != "open-to-everyone")
            throw ApiServer.Refused("Opening a network to everyone needs confirmation.")
        if (mode == "PORTAL" && d.id !in portalBound)
            throw ApiServer.Refused("The portal binding isn't known yet: Sites → the site → Learn binding.")
        net.mode = mode
        ok()
    },
    "access_points" to { r ->
        val d = device(r, "device")
        ok().put("access_points", JSONArray().addAll(accessPoints.filter { it.deviceId == d.id && it.mirrored }) { ap ->
            JSONObject().put("sn", ap.sn).put("mac", ap.mac).put("name", ap.name).put("model", ap.model)
                .put("role", ap.role).put("firmware", ap.firmware).put("online", ap.online)
                .apply { ap.clients?.let { put("clients", it) } }.put("local_ip", ap.localIp)
                .put("place_id", ap.placeId ?: JSONObject.NULL)
                .put("place", ap.placeId?.let { id -> places.firstOrNull { it.id == id }?.name } ?: "")
                .put("adoption", ap.adoption ?: "").put("vendor", ap.vendor)
        })
    },
    "sync_aps" to { r ->
        val d = controlled(r, "device_id")
        if (d.capabilities["ap_inventory"] != true) throw ApiServer.Refused("${d.name} reports no access points.")
        accessPoints.filter { it.deviceId == d.id }.forEach { it.mirrored = true }
        ok()
    },
)

/** The devices an account sees: a seller only the ones assigned to it (none assigned means all its operator's). */
fun World.devicesFor(u: World.User) =
    devicesOf(u).filter { !u.isSales || u.deviceIds.isEmpty() || it.id in u.deviceIds }

/** One device as q=devices (and q=place) answer it (API.md §6.2 B), computed from the state. */
fun World.deviceJson(d: World.Device): JSONObject = JSONObject()
    .put("id", d.id).put("name", d.name).put("device_key", d.deviceKey).put("type", d.type)
    .put("operator", operator(d.operatorId).name).put("online", d.online).put("last_checkin", d.lastCheckin)
    .put("active_users", online.count { it.deviceId == d.id })
    .apply {
        vitals[d.id]?.let { put("uptime", it.uptime).put("cpu_load", it.cpuLoad).put("ros_version", it.rosVersion).put("agent_version", it.agentVersion) }
        if (d.capabilities.isNotEmpty()) put("capabilities", JSONObject(d.capabilities as Map<*, *>))
        d.model?.let { put("model", it) }
        d.placeId?.let { id -> places.firstOrNull { it.id == id } }?.let { put("place", JSONObject().put("id", it.id).put("name", it.name)) }
        wifiNetworks.firstOrNull { it.deviceId == d.id }?.let { n ->
            put("captive", JSONObject().put("active", n.mode == "PORTAL").put("state", stateOf(n.mode))
                .put("ssid", n.name).put("checked_at", d.lastCheckin))
        }
    }

private fun stateOf(mode: String) = when (mode) { "PORTAL" -> "SELLING"; "DOWN" -> "OFF"; else -> "OPEN" }

private fun World.device(r: ApiServer.Req, key: String): World.Device =
    devicesFor(r.me).firstOrNull { it.id == r.long(key) } ?: throw ApiServer.Refused("Device not found.")

/** A device the account may command: sellers see device state only. */
private fun World.controlled(r: ApiServer.Req, key: String): World.Device {
    if (r.me.isSales) throw ApiServer.Refused("Sellers can't manage devices.")
    return device(r, key)
}
