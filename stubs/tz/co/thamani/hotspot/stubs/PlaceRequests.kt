/*
 * Part of the ApiServer stand-in: sites (places) and the devices registered at them — the list with counts and
 * vendor mix, one site's detail with its usage over the asked days, site create/edit/delete, registering a device
 * (a fresh device key and RADIUS secret, answered once) and moving a device to a site, all on the World's state.
 */
package tz.co.thamani.hotspot.stubs

import org.json.JSONArray
import org.json.JSONObject
import java.time.LocalDateTime
import java.util.UUID

fun World.placeRequests(): Map<String, (ApiServer.Req) -> JSONObject> = mapOf(
    "places" to { r -> ok().put("places", JSONArray().addAll(placesOf(r.me)) { placeJson(it) }) },
    "place" to { r ->
        val p = visiblePlace(r.me, r.long("id"))
        val days = r.int("days")?.takeIf { it > 0 } ?: 30
        val here = devicesAt(p)
        ok().put("place", placeJson(p))
            .put("devices", JSONArray().addAll(here) { deviceJson(it) })
            .put("access_points", JSONArray().addAll(accessPoints.filter { it.placeId == p.id && it.mirrored }) { apJson(it) })
            .put("public_ips", JSONArray(here.mapNotNull { it.nasIp }.distinct()))
            .put("portal_conflict", if (conflict(p)) "${p.name} runs two captive portals: the MikroTik hotspot " +
                "and the Reyee AP's own portal. Customers see two sign-in pages." else JSONObject.NULL)
            .put("usage", usage(here.map { it.id }.toSet(), days))
    },
    "create_place" to { r ->
        val op = ownOperator(r)
        val name = placeName(r)
        if (places.any { it.operatorId == op && it.name.equals(name, ignoreCase = true) })
            throw ApiServer.Refused("A site named $name already exists.")
        places += World.Place(id(), op, name, r.str("location")?.trim().orEmpty(), r.str("notes")?.trim(),
            lat = r.double("lat"), lng = r.double("lng"))
        ok()
    },
    "update_place" to { r ->
        manager(r.me)
        val p = visiblePlace(r.me, r.long("id"))
        r.str("name")?.let {
            val name = placeName(r)
            if (places.any { it !== p && it.operatorId == p.operatorId && it.name.equals(name, ignoreCase = true) })
                throw ApiServer.Refused("A site named $name already exists.")
            p.name = name
        }
        if (r.fields.containsKey("location")) p.location = r.str("location")?.trim().orEmpty()
        if (r.fields.containsKey("notes")) p.notes = r.str("notes")?.trim()
        if (r.double("lat") != null && r.double("lng") != null) { p.lat = r.double("lat"); p.lng = r.double("lng") }
        ok()
    },
    "delete_place" to { r ->
        manager(r.me)
        val p = visiblePlace(r.me, r.long("id"))
        devicesAt(p).forEach { it.placeId = null }
        places.remove(p)
        ok()
    },
    "create_device" to { r ->
        val op = ownOperator(r)
        val name = r.str("name")?.trim().orEmpty().ifEmpty { throw ApiServer.Refused("Enter a device name.") }
        val type = r.str("type") ?: "MIKROTIK"
        if (type !in DEVICE_TYPES) throw ApiServer.Refused("Unknown router type $type.")
        val placeId = r.long("place_id")?.let { visiblePlace(r.me, it).also { p -> sameOperator(p.operatorId, op) }.id }
        val nasIp = r.str("nas_ip")?.trim()
        if (nasIp != null && !IPV4.matches(nasIp)) throw ApiServer.Refused("NAS IP must be an IPv4 address like 41.59.10.20.")
        if (nasIp != null && devices.any { it.nasIp == nasIp })
            throw ApiServer.Refused("Another device already uses the NAS IP $nasIp.")
        val id = id()
        val key = "dk-${name.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-')}-$id"
        val secret = UUID.randomUUID().toString().replace("-", "").take(20)
        devices += World.Device(id, op, name, key, type, placeId, online = false, lastCheckin = "",
            radiusSecret = secret, nasIp = nasIp, model = r.str("model"))
        ok().put("id", id).put("device_key", key).put("radius_secret", secret)
    },
    "place_device" to { r ->
        manager(r.me)
        val d = devicesOf(r.me).firstOrNull { it.id == r.long("device_id") } ?: throw ApiServer.Refused("Device not found.")
        val p = visiblePlace(r.me, r.long("place_id"))
        sameOperator(p.operatorId, d.operatorId)
        d.placeId = p.id
        ok()
    },
)

private val DEVICE_TYPES = setOf("MIKROTIK", "RUCKUS", "UCENTRAL", "OMADA", "SOCKET", "RUIJIE_AP")
private val IPV4 = Regex("""((25[0-5]|2[0-4]\d|1\d\d|[1-9]?\d)\.){3}(25[0-5]|2[0-4]\d|1\d\d|[1-9]?\d)""")

private fun World.visiblePlace(u: World.User, id: Long?) =
    placesOf(u).firstOrNull { it.id == id } ?: throw ApiServer.Refused("Site not found.")

private fun manager(u: World.User) {
    if (u.isSales) throw ApiServer.Refused("Only the operator can manage sites and devices.")
}

/** The operator a write acts for: the account's own, or the one an admin names. */
private fun World.ownOperator(r: ApiServer.Req): Long {
    manager(r.me)
    val op = r.me.operatorId ?: r.long("operator_id") ?: throw ApiServer.Refused("Choose an operator.")
    sameOperator(op, r.long("operator_id") ?: op)
    if (operators.none { it.id == op }) throw ApiServer.Refused("Operator not found.")
    return op
}

private fun sameOperator(a: Long, b: Long) {
    if (a != b) throw ApiServer.Refused("That belongs to another operator.")
}

private fun placeName(r: ApiServer.Req) = r.str("name")?.trim().orEmpty().ifEmpty { throw ApiServer.Refused("Enter a place name.") }

private fun World.devicesAt(p: World.Place) = devices.filter { it.placeId == p.id }

private fun World.Device.vendor() = when (type) {
    "MIKROTIK" -> "mikrotik"
    "RUIJIE_AP" -> "reyee"
    "OMADA" -> "omada"
    else -> "other"
}

/** A MikroTik hotspot and a Reyee AP whose Wi-Fi runs its own portal at one site show customers two sign-ins. */
private fun World.conflict(p: World.Place) = devicesAt(p).let { here ->
    here.any { it.vendor() == "mikrotik" } &&
        here.any { d -> d.vendor() == "reyee" && wifiNetworks.any { it.deviceId == d.id && it.mode == "PORTAL" } }
}

private fun World.placeJson(p: World.Place): JSONObject {
    val here = devicesAt(p)
    val ids = here.map { it.id }.toSet()
    return JSONObject().put("id", p.id).put("name", p.name).put("location", p.location).put("notes", p.notes ?: "")
        .put("status", p.status).put("lat", p.lat ?: JSONObject.NULL).put("lng", p.lng ?: JSONObject.NULL)
        .put("maps_url", if (p.lat != null && p.lng != null) "https://www.google.com/maps/search/?api=1&query=${p.lat},${p.lng}" else "")
        .put("devices", here.size).put("online", here.any { it.online })
        .put("active_users", online.count { it.deviceId in ids })
        .put("mix", JSONObject().apply { listOf("mikrotik", "reyee", "omada").forEach { v -> put(v, here.count { it.vendor() == v }) } })
        .put("portal_conflict", conflict(p))
}

private fun World.apJson(ap: AccessPointRec): JSONObject = JSONObject()
    .put("sn", ap.sn).put("mac", ap.mac).put("name", ap.name).put("model", ap.model).put("role", ap.role)
    .put("firmware", ap.firmware).put("online", ap.online).put("clients", ap.clients ?: JSONObject.NULL)
    .put("local_ip", ap.localIp).put("place_id", ap.placeId ?: JSONObject.NULL)
    .put("adoption", ap.adoption ?: "").put("vendor", ap.vendor)

/** The site's sales, sessions, customers and traffic over the last [days] days, from its devices' vouchers. */
private fun World.usage(deviceIds: Set<Long>, days: Int): JSONObject {
    val since = World.stamp(LocalDateTime.now().minusDays(days.toLong()))
    val used = vouchers.filter { it.deviceId in deviceIds && (it.firstUsedAt ?: "") >= since }
    val sold = sales.filter { s -> s.paidAt >= since && vouchers.any { it.id == s.voucherId && it.deviceId in deviceIds } }
    return JSONObject().put("days", days).put("sessions", used.size)
        .put("customers", used.mapNotNull { it.soldTo }.distinct().size)
        .put("session_bytes", online.filter { it.deviceId in deviceIds }.sumOf { it.upBytes + it.downBytes })
        .put("revenue_tzs", sold.sumOf { it.amountTzs })
}
