/*
 * Stand-in for the operator platform's mobile API server, which can't be had here. It is a small in-memory
 * server on 127.0.0.1 (a free port) that reads requests as the app's AppApi sends them (`q=` reads, `action=`
 * writes in the query, a form body or a JSON body, the bearer token in Authorization) and answers in the
 * envelope AppApi reads (`ok`, `error`; 401 for a missing or revoked token; 402 and `subscription_expired`
 * when an operator's subscription has lapsed). It keeps its whole world in memory and works from that
 * state; it starts with a small seeded world (see [World.seed]).
 */
package tz.co.thamani.hotspot.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.URLDecoder

class ApiServer : AutoCloseable {
    val world = World.seed()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex -> synchronized(world) { answer(ex) } }
        start()
    }
    val url = "http://127.0.0.1:${server.address.port}"

    override fun close() = server.stop(0)

    /** One request as the handlers see it: every field from the query, the form body and the JSON body. */
    class Req(val name: String, val fields: Map<String, Any?>, val user: World.User?, val token: String? = null) {
        fun str(k: String): String? = fields[k]?.toString()?.takeIf { it.isNotEmpty() }
        fun long(k: String): Long? = str(k)?.toDoubleOrNull()?.toLong()
        fun int(k: String): Int? = long(k)?.toInt()
        fun double(k: String): Double? = str(k)?.toDoubleOrNull()
        fun bool(k: String): Boolean = str(k).let { it == "1" || it == "true" }
        fun need(k: String): String = str(k) ?: throw Refused("Missing $k.")
        val me: World.User get() = user!!
    }

    /** A refusal the server answers with `{"ok": false, "error": message}`. */
    class Refused(message: String) : Exception(message)

    private fun answer(ex: HttpExchange) {
        val fields = LinkedHashMap<String, Any?>()
        ex.requestURI.rawQuery?.let { fields += decodeForm(it) }
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        if (body.isNotBlank()) {
            if (body.trimStart().startsWith("{")) JSONObject(body).let { o -> o.keys().forEach { fields[it] = o.get(it) } }
            else fields += decodeForm(body)
        }
        val name = (fields["action"] ?: fields["q"])?.toString().orEmpty()
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        val user = token?.let { world.tokens[it] }?.let { id -> world.users.firstOrNull { it.id == id } }
        val (code, out) = try {
            when {
                ex.requestURI.path.endsWith("payment-status.php") -> 200 to world.handle(Req("payment_status", fields, user))
                name in World.OPEN -> 200 to world.handle(Req(name, fields, user))
                user == null || user.suspended -> 401 to JSONObject().put("ok", false).put("error", "Unauthorized")
                world.lapsed(user) -> 402 to JSONObject().put("ok", false).put("subscription_expired", true)
                    .put("error", "Your subscription has expired. Contact your administrator.")
                else -> 200 to world.handle(Req(name, fields, user, token).also { requests += name })
            }
        } catch (e: Refused) {
            200 to JSONObject().put("ok", false).put("error", e.message)
        }
        val bytes = out.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    /** Names of the signed-in requests served, in order (what a test may check was asked). */
    val requests = mutableListOf<String>()

    private fun decodeForm(s: String): Map<String, String> = s.split('&').filter { it.isNotEmpty() }.associate {
        val k = it.substringBefore('=')
        URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }
}

