// Stand-in for the app's backend servers (hub site and its API, the account service, the update
// host and the icon host), which are not available: one loopback HTTP server answering the
// requests the app makes. The app reaches it when the system property joiplay.server holds its
// address (HttpUtils.serverUrl); start() sets that property.
//
//   GET  /app/games.html          hub page with a sign-up form
//   POST /app/register            signs up an e-mail (form field "email"): a token is issued and
//                                 the page links joihub://<host>/verify?action=verify&token=<token>
//   POST /api/user/verify         {"token","device_id"}: {"error":null,...} for an issued token,
//                                 {"error":"..."} for any other
//   POST /api/device/add          {"user_key",...}: stores the device profile of a verified user
//   GET  /api/user/devices?token= the stored device profiles of that user
//   PUT  <other path>             publishes a file (update list, icons); GET serves it, 404 unless
//                                 published
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class BackendServer {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** token -> e-mail of every issued token */
    val users = ConcurrentHashMap<String, String>()
    val verified: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /** token -> device profiles sent for that user */
    val devices = ConcurrentHashMap<String, MutableList<JsonObject>>()
    private val files = ConcurrentHashMap<String, ByteArray>()

    val address: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                reply(exchange, 500, "text/plain", e.toString())
            }
        }
    }

    /** Starts serving and points the app's server addresses here. */
    fun start(): BackendServer {
        server.start()
        System.setProperty("joiplay.server", address)
        return this
    }

    fun stop() {
        server.stop(0)
        System.clearProperty("joiplay.server")
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val method = exchange.requestMethod
        val body = exchange.requestBody.readBytes()
        when {
            path == "/app/games.html" && method == "GET" -> reply(exchange, 200, "text/html", page(
                """<form method="post" action="/app/register"><input name="email" type="email">""" +
                    """<button type="submit">Sign up</button></form>"""
            ))
            path == "/app/register" && method == "POST" -> {
                val email = form(String(body))["email"].orEmpty()
                if (email.isBlank()) return reply(exchange, 400, "text/html", page("An e-mail address is needed."))
                val token = UUID.randomUUID().toString()
                users[token] = email
                val host = exchange.requestHeaders.getFirst("Host") ?: "127.0.0.1:${server.address.port}"
                reply(exchange, 200, "text/html", page(
                    """<a id="verify" href="joihub://$host/verify?action=verify&amp;token=$token">Verify $email</a>"""
                ))
            }
            path == "/api/user/verify" && method == "POST" -> {
                val json = Json.parseToJsonElement(String(body)).jsonObject
                val token = json.string("token")
                val answer = if (token != null && users.containsKey(token)) {
                    verified.add(token)
                    buildJsonObject { put("error", JsonNull); put("email", users[token]) }
                } else {
                    buildJsonObject { put("error", "Unknown token.") }
                }
                reply(exchange, 200, "application/json", answer.toString())
            }
            path == "/api/device/add" && method == "POST" -> {
                val json = Json.parseToJsonElement(String(body)).jsonObject
                val token = json.string("user_key")
                val answer = if (token != null && token in verified) {
                    devices.getOrPut(token) { mutableListOf() }.add(json)
                    buildJsonObject { put("error", JsonNull) }
                } else {
                    buildJsonObject { put("error", "Unknown or unverified user.") }
                }
                reply(exchange, 200, "application/json", answer.toString())
            }
            path == "/api/user/devices" && method == "GET" -> {
                val token = form(exchange.requestURI.rawQuery.orEmpty())["token"]
                if (token == null || token !in verified) return reply(exchange, 404, "application/json", """{"error":"Unknown user."}""")
                reply(exchange, 200, "application/json", JsonArray(devices[token].orEmpty().toList()).toString())
            }
            path.startsWith("/api/") -> reply(exchange, 404, "application/json", """{"error":"Not found."}""")
            method == "PUT" -> {
                files[path] = body
                reply(exchange, 201, "text/plain", "")
            }
            method == "GET" -> {
                val file = files[path] ?: return reply(exchange, 404, "text/plain", "Not found.")
                exchange.responseHeaders.add("Content-Type", contentType(path))
                exchange.sendResponseHeaders(200, file.size.toLong())
                exchange.responseBody.use { it.write(file) }
            }
            else -> reply(exchange, 405, "text/plain", "Method not allowed.")
        }
    }

    private fun JsonObject.string(key: String): String? =
        (this[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.jsonPrimitive?.content

    private fun form(text: String): Map<String, String> = text.split('&').filter { '=' in it }.associate {
        val (key, value) = it.split('=', limit = 2)
        URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
    }

    private fun page(content: String) = "<!DOCTYPE html><html><head><title>Games</title></head><body>$content</body></html>"

    private fun contentType(path: String) = when (path.substringAfterLast('.')) {
        "json" -> "application/json"
        "png" -> "image/png"
        "webp" -> "image/webp"
        "html" -> "text/html"
        else -> "application/octet-stream"
    }

    private fun reply(exchange: HttpExchange, status: Int, type: String, text: String) {
        val bytes = text.toByteArray()
        exchange.responseHeaders.add("Content-Type", "$type; charset=utf-8")
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
