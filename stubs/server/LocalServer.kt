/*
 * Local stand-in for the servers that the app calls and that can't be reached here: the app's own
 * backend, its status page, Google's Directions and Geocode web APIs (and a small places lookup),
 * the image upload URL, PubNub's REST subscribe and Auth0's token endpoint. One HttpServer on
 * loopback answers them all from state kept in memory (seeded from seed.json); this file holds
 * the HTTP plumbing, the routing and the outside services' routes.
 */
package com.dorbetix.stubs.server

import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** A failed request: [key] is the "<area>.error.<name>" code that the app matches, if any. */
class ApiError(val status: Int, message: String, val key: String? = null) : RuntimeException(message)

/** A reply other than 200 with a JSON body. */
class Reply(val status: Int, val body: Any? = null, val contentType: String = "application/json")

/** One request: path parameters, query, headers and body, read by name. */
class Call(val method: String, val path: String, val query: Map<String, String>, private val headers: Headers,
           val bytes: ByteArray) {
    var params: Map<String, String> = emptyMap()

    val body: JsonObject by lazy {
        runCatching { JsonParser.parseString(String(bytes, Charsets.UTF_8)).asJsonObject }.getOrNull() ?: JsonObject()
    }

    fun header(name: String): String? = headers.getFirst(name)

    /** A path parameter, query parameter or body field (as text), in that order. */
    operator fun get(name: String): String? = params[name] ?: query[name] ?: body.get(name)
            ?.takeUnless { it.isJsonNull }?.let { if (it.isJsonPrimitive) it.asString else it.toString() }

    fun need(name: String): String = get(name)?.takeIf { it.isNotBlank() } ?: throw ApiError(400, "$name is required")

    fun double(name: String): Double? = get(name)?.toDoubleOrNull()

    /** The device position from the Lat/Lng headers, or null while the app has none. */
    val device: Pair<Double, Double>?
        get() {
            val lat = header("Lat")?.toDoubleOrNull() ?: return null
            val lng = header("Lng")?.toDoubleOrNull() ?: return null
            return if (lat == 0.0 && lng == 0.0) null else lat to lng
        }
}

/**
 * Routes by method and path pattern; `{name}` matches one path segment, and of several matching
 * patterns the one with the most literal segments wins. Handlers run one at a time under [lock],
 * but for those registered with `exclusive = false` (the subscribe long poll).
 */
class Router(private val lock: Any) {
    private class Route(val method: String, val parts: List<String>, val exclusive: Boolean, val handler: (Call) -> Any?)

    private val routes = mutableListOf<Route>()

    fun on(method: String, pattern: String, exclusive: Boolean = true, handler: (Call) -> Any?) {
        routes += Route(method, pattern.split('/').filter { it.isNotEmpty() }, exclusive, handler)
    }

    fun dispatch(call: Call): Any? {
        val parts = call.path.split('/').filter { it.isNotEmpty() }
        val matching = routes.filter { route ->
            route.parts.size == parts.size && route.parts.indices.all { route.parts[it].startsWith("{") || route.parts[it] == parts[it] }
        }
        val route = matching.filter { it.method == call.method }.maxByOrNull { r -> r.parts.count { !it.startsWith("{") } }
                ?: throw ApiError(if (matching.isEmpty()) 404 else 405, "No route for ${call.method} /${call.path}")
        call.params = route.parts.indices.filter { route.parts[it].startsWith("{") }
                .associate { route.parts[it].trim('{', '}') to parts[it] }
        return if (route.exclusive) synchronized(lock) { route.handler(call) } else route.handler(call)
    }
}

class LocalServer private constructor(private val http: HttpServer, private val pool: ExecutorService, val state: State) {

    val port: Int get() = http.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port/"

    /** The settings that point the app at this server, by the system property names it reads. */
    val settings: Map<String, String>
        get() = mapOf(
                "dorbetix.backend.url" to baseUrl,
                "dorbetix.statuspage.url" to "${baseUrl}statuspage/",
                "dorbetix.google.url" to "${baseUrl}maps/api/",
                "dorbetix.places.url" to "${baseUrl}places/",
                "dorbetix.pubnub.origin" to "127.0.0.1:$port",
                "dorbetix.auth0.domain" to "http://127.0.0.1:$port")

    /** Sets [settings] as system properties. */
    fun applySettings(): LocalServer {
        settings.forEach { (name, value) -> System.setProperty(name, value) }
        return this
    }

    fun stop() {
        state.close()
        http.stop(0)
        pool.shutdownNow()
    }

    companion object {
        private val gson = GsonBuilder().disableHtmlEscaping().create()

        /** The seed: system property `dorbetix.seed`, else stubs/server/seed.json under the working directory. */
        fun seedFile(): File = File(System.getProperty("dorbetix.seed") ?: "stubs/server/seed.json")

        fun start(port: Int = 0, seed: File = seedFile()): LocalServer {
            val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
            val pool = Executors.newCachedThreadPool { Thread(it, "local-server").apply { isDaemon = true } }
            lateinit var server: LocalServer
            val state = State(JsonParser.parseString(seed.readText()).asJsonObject) { server.baseUrl }
            server = LocalServer(http, pool, state)
            val router = Router(state)
            server.outsideRoutes(router)
            state.routes(router)
            state.rentals.routes(router)
            state.rides.routes(router)
            http.createContext("/") { exchange -> server.handle(exchange, router) }
            http.executor = pool
            http.start()
            return server
        }

        /** Runs the server alone: `[port]` (default 8090, or system property `dorbetix.port`). */
        @JvmStatic
        fun main(args: Array<String>) {
            val port = args.firstOrNull()?.toIntOrNull() ?: System.getProperty("dorbetix.port")?.toIntOrNull() ?: 8090
            val server = start(port)
            println("Local server on ${server.baseUrl} (seed ${seedFile().absolutePath})")
            server.settings.forEach { (name, value) -> println("  -D$name=$value") }
            Thread.currentThread().join()
        }
    }

    private fun handle(exchange: HttpExchange, router: Router) {
        try {
            val uri = exchange.requestURI
            val query = uri.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                decode(it.substringBefore('=')) to decode(it.substringAfter('=', ""))
            }
            val call = Call(exchange.requestMethod.uppercase(), uri.path.trimStart('/'), query,
                    exchange.requestHeaders, exchange.requestBody.readBytes())
            val reply = try {
                when (val result = router.dispatch(call)) {
                    null -> Reply(204)
                    is Reply -> result
                    else -> Reply(200, result)
                }
            } catch (e: ApiError) {
                Reply(e.status, errorBody(e))
            } catch (e: Exception) {
                e.printStackTrace()
                Reply(500, errorBody(ApiError(500, e.toString())))
            }
            send(exchange, reply)
        } finally {
            exchange.close()
        }
    }

    private fun send(exchange: HttpExchange, reply: Reply) {
        val bytes = when (val body = reply.body) {
            null -> ByteArray(0)
            is ByteArray -> body
            is String -> if (reply.contentType.startsWith("application/json")) gson.toJson(body).toByteArray() else body.toByteArray()
            else -> gson.toJson(body).toByteArray()
        }
        if (bytes.isNotEmpty()) exchange.responseHeaders.add("Content-Type", "${reply.contentType}; charset=utf-8")
        exchange.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
    }

    /**
     * Both of the app's error parsers read this body. A keyed error carries its key as `code` and
     * `error_id` and its text as `message`; a plain one carries the HTTP status as `code` and its
     * text in a `message` list, so it reaches callers as an HTTP error.
     */
    private fun errorBody(e: ApiError): Map<String, Any?> {
        val text = e.message ?: "Error"
        return mapOf("timestamp" to utc(System.currentTimeMillis()), "status" to reason(e.status),
                "code" to (e.key ?: e.status), "message" to (if (e.key != null) text else listOf(text)),
                "error_id" to (e.key ?: ""), "error_string" to text, "details" to emptyMap<String, String>(),
                "errors" to listOf(mapOf("message" to text)))
    }

    private fun reason(status: Int) = when (status) {
        400 -> "Bad Request"
        401 -> "Unauthorized"
        402 -> "Payment Required"
        403 -> "Forbidden"
        404 -> "Not Found"
        405 -> "Method Not Allowed"
        409 -> "Conflict"
        else -> if (status >= 500) "Internal Server Error" else "Error"
    }

    private fun decode(text: String) = URLDecoder.decode(text, "UTF-8")

    /** Auth0, PubNub, Google, the places lookup, the status page and the image upload URL. */
    private fun outsideRoutes(r: Router) {
        r.on("POST", "oauth/token") { c -> state.auth0Token(c) }

        r.on("GET", "v2/subscribe/{subKey}/{channels}/0", exclusive = false) { c ->
            val channels = c.need("channels").split(',').filter { it.isNotEmpty() }.toSet()
            state.hub.subscribe(c.need("subKey"), channels, c["tt"]?.toLongOrNull() ?: 0L, c["uuid"].orEmpty())
        }
        r.on("GET", "v2/presence/sub-key/{subKey}/channel/{channels}/leave") {
            mapOf("status" to 200, "message" to "OK", "action" to "leave", "service" to "Presence")
        }
        r.on("GET", "v2/presence/sub-key/{subKey}/channel/{channels}/heartbeat") {
            mapOf("status" to 200, "message" to "OK", "service" to "Presence")
        }
        r.on("GET", "v1/push/sub-key/{subKey}/devices/{token}") { c ->
            state.hub.changePush(c.need("token"), c["add"].orEmpty().split(',').filter { it.isNotEmpty() },
                    c["remove"].orEmpty().split(',').filter { it.isNotEmpty() })
            listOf(1, "Modified Channels")
        }
        r.on("GET", "v1/push/sub-key/{subKey}/devices/{token}/remove") { c ->
            state.hub.removeDevice(c.need("token"))
            listOf(1, "Removed Device")
        }
        r.on("POST", "publish/{subKey}/0/{channel}/0") { c -> publishDebug(c) }
        r.on("POST", "publish/{pubKey}/{subKey}/0/{channel}/0") { c -> publishDebug(c) }

        r.on("GET", "maps/api/directions/json") { c -> state.google.directions(c["origin"], c["destination"], c["mode"]) }
        r.on("GET", "maps/api/geocode/json") { c -> state.google.reverseGeocode(c["latlng"]) }
        r.on("GET", "places/autocomplete") { c -> state.google.autocomplete(c["input"], c.double("lat"), c.double("lng")) }
        r.on("GET", "places/{id}") { c -> state.google.place(c.need("id")) ?: throw ApiError(404, "No place ${c["id"]}") }

        r.on("GET", "statuspage/v1/pages/{page}/incidents/unresolved.json") { state.unresolvedIncidents() }

        r.on("PUT", "uploads/damages/{damageId}/{name}") { c -> state.rentals.storeImage(c) }
    }

    private fun publishDebug(c: Call): Any {
        val payload: JsonElement = JsonParser.parseString(String(c.bytes, Charsets.UTF_8))
        return listOf(1, "Sent", state.hub.publish(c.need("channel"), payload).toString())
    }
}
