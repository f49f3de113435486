/*
 * Stand-in for the API server, which can't be had here: an in-process HTTP server on 127.0.0.1
 * doing each call's work in memory for one workspace. Its browser sign-in is a plain stand-in: a
 * GET of the page it answers signs the attempt in and shows a one-time code.
 */
package ch.forwardslash.android.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Passes every request through one synchronized handler that matches method and path, so no two
 * handle calls overlap on the shared maps or the id counter. A client posts a start with an id and
 * an address, opens the returned sign-in page to mark that attempt signed in and show its
 * six-digit code, then redeems id and code once for a bearer token, and the attempt is then
 * dropped. Apart from the sign-in routes and workspace connect, every call needs that token or the
 * workspace key as a Bearer header or gets 401. All replies but the sign-in page are JSON, with
 * failures as an error field.
 */
class BackendStandIn(private val workspaceId: String, private val workspaceKey: String, private val pricePerDomain: Int) : AutoCloseable {
    private class Reply(val status: Int, val body: String, val type: String = "application/json")
    private class Attempt(val code: String, var signedIn: Boolean = false)
    private class Domain(val id: String, val name: String, var warmup: String = "off", var dailyLimit: Int = 0)

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val attempts = mutableMapOf<String, Attempt>()
    private val tokens = mutableSetOf<String>()
    private val profile = JSONObject()
    private val domains = mutableListOf<Domain>()
    private val savedViews = mutableMapOf<String, JSONObject>()
    private val webhooks = mutableMapOf<String, JSONObject>()
    private var ids = 0

    val origin: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange -> exchange.use { respond(it, handle(it)) } }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun respond(exchange: HttpExchange, reply: Reply) {
        val bytes = reply.body.toByteArray()
        exchange.responseHeaders.add("Content-Type", reply.type)
        exchange.sendResponseHeaders(reply.status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    @Synchronized
    private fun handle(exchange: HttpExchange): Reply {
        val route = "${exchange.requestMethod} ${exchange.requestURI.path}"
        val last = route.substringAfterLast('/')
        val text = exchange.requestBody.bufferedReader().readText()
        val body = if (text.isBlank()) JSONObject() else JSONObject(text)
        return when {
            route.matches(Regex("GET /signin/[^/]+")) -> attempts[last]?.let {
                it.signedIn = true
                Reply(200, "<p>Signed in. Your code: <b id=\"code\">${it.code}</b></p>", "text/html")
            } ?: error(404, "unknown sign-in")
            route == "POST /api/auth/browser/start" -> startSignIn(body)
            route == "POST /api/auth/browser/redeem" -> redeem(body)
            route.matches(Regex("GET /api/auth/browser/[^/]+")) ->
                attempts[last]?.let { json(JSONObject().put("status", if (it.signedIn) "signed_in" else "pending")) } ?: error(404, "unknown sign-in")
            route == "POST /api/workspace/connect" ->
                if (body.optString("key") == workspaceKey && body.optString("id") == workspaceId) json(JSONObject().put("workspace_id", workspaceId)) else error(401, "wrong workspace key")
            exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ").let { it != workspaceKey && it !in tokens } -> error(401, "not signed in")
            route == "POST /api/account/profile" -> if (body.optString("name").isBlank()) error(400, "name is required")
                else json(profile.also { body.keys().forEach { field -> it.put(field, body.get(field)) } })
            route == "GET /api/domains" -> json(JSONObject().put("domains", JSONArray(domains.map(::domainJson))))
            route == "GET /api/domains/rate" ->
                json(JSONObject().put("price_per_domain", pricePerDomain).put("domains", domains.size).put("total", pricePerDomain * domains.size))
            route == "POST /api/domains" -> domainCommand(body)
            route.matches(Regex("GET /api/domains/[^/]+/pages")) -> domainPages(route.split('/')[3])
            route.matches(Regex("(GET|POST) /api/warmup/[^/]+")) -> warmup(last, body)
            route == "POST /api/saved-views" -> write(savedViews, body, "name is required".takeIf { body.optString("name").isBlank() })
            route == "POST /api/webhooks" ->
                write(webhooks, body, "webhook url must be https".takeIf { !body.optString("url").matches(Regex("https://[^/\\s]+.*")) })
            else -> error(404, "no such call")
        }
    }

    private fun startSignIn(body: JSONObject): Reply {
        if (body.optString("address").isBlank()) return error(400, "address is required")
        val id = body.optString("id")
        attempts[id] = Attempt("%06d".format(SecureRandom().nextInt(1_000_000)))
        return json(JSONObject().put("url", "$origin/signin/$id"))
    }

    private fun redeem(body: JSONObject): Reply {
        val attempt = attempts[body.optString("id")]
        if (attempt == null || !attempt.signedIn || attempt.code != body.optString("code")) return error(401, "wrong code")
        attempts.remove(body.optString("id"))
        return json(JSONObject().put("token", UUID.randomUUID().toString().also { tokens += it }))
    }

    private fun domainJson(domain: Domain) = JSONObject().put("id", domain.id).put("name", domain.name)

    private fun domainCommand(body: JSONObject): Reply = when (body.optString("action")) {
        "add" -> body.optString("name").trim().lowercase().let { name ->
            if ('.' !in name) error(400, "a domain name needs a dot") else json(domainJson(Domain("d${++ids}", name).also { domains += it }))
        }
        "remove" -> domains.find { it.id == body.optString("domain_id") }?.let { domains -= it; json(domainJson(it)) } ?: error(404, "unknown domain")
        else -> error(400, "unknown action")
    }

    /** The DNS records a domain needs before mail is sent from it. */
    private fun domainPages(id: String): Reply {
        val domain = domains.find { it.id == id } ?: return error(404, "unknown domain")
        val records = listOf(
            JSONObject().put("type", "TXT").put("host", domain.name).put("value", "v=spf1 mx ~all"),
            JSONObject().put("type", "TXT").put("host", "_dmarc.${domain.name}").put("value", "v=DMARC1; p=none; rua=mailto:postmaster@${domain.name}"),
        )
        return json(domainJson(domain).put("records", JSONArray(records)))
    }

    /** A GET has no action and only reads the warmup. */
    private fun warmup(name: String, body: JSONObject): Reply {
        val domain = domains.find { it.name == name } ?: return error(404, "unknown domain")
        when (body.optString("action").ifEmpty { null }) {
            null -> Unit
            "start" -> domain.warmup = "running"
            "pause" -> domain.warmup = "paused"
            "limit" -> domain.dailyLimit = body.optInt("daily_limit").takeIf { it > 0 } ?: return error(400, "daily limit must be positive")
            else -> return error(400, "unknown action")
        }
        return json(JSONObject().put("domain", domain.name).put("status", domain.warmup).put("daily_limit", domain.dailyLimit))
    }

    /** Saved views and webhooks: "save" or "create" writes an item, new or by id; "delete" removes one. */
    private fun write(items: MutableMap<String, JSONObject>, body: JSONObject, problem: String?): Reply {
        val id = body.optString("id").ifEmpty { null }
        return when (body.optString("action")) {
            "save", "create" -> if (problem != null) error(400, problem) else if (id != null && id !in items) error(404, "unknown id")
                else JSONObject(body.toString()).put("id", id ?: "i${++ids}").also { it.remove("action"); items[it.getString("id")] = it }.let(::json)
            "delete" -> items.remove(id)?.let(::json) ?: error(404, "unknown id")
            else -> error(400, "unknown action")
        }
    }

    private fun json(body: JSONObject, status: Int = 200) = Reply(status, body.toString())

    private fun error(status: Int, message: String) = json(JSONObject().put("error", message), status)
}
