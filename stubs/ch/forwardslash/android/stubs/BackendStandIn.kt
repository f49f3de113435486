/*
 * Stand-in for the Forwardslash API server, which can't be had here: an in-process HTTP server on
 * 127.0.0.1 at a free port that does the work of each call the app makes, in memory. It holds one
 * workspace (id and key), the tokens it issued, the profile, domains with their warmup, saved
 * views and webhooks. Browser sign-in is a plain stand-in for the sign-in service: opening the
 * page it answers (the browser's part) signs the attempt in and shows a one-time code.
 */
package ch.forwardslash.android.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class BackendStandIn(
    private val workspaceId: String,
    private val workspaceKey: String,
    private val pricePerDomain: Int,
) : AutoCloseable {
    private class Reply(val status: Int, val body: String, val type: String = "application/json")
    private class Attempt(val code: String) { var signedIn = false }
    private class Domain(val id: String, val name: String) {
        var warmup = "off"
        var dailyLimit = 0
    }

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val random = SecureRandom()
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
        val bytes = reply.body.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", reply.type)
        exchange.sendResponseHeaders(reply.status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    @Synchronized
    private fun handle(exchange: HttpExchange): Reply {
        val path = exchange.requestURI.path.trim('/').split('/')
        val text = exchange.requestBody.bufferedReader().readText()
        val body = if (text.isBlank()) JSONObject() else JSONObject(text)
        val post = exchange.requestMethod == "POST"
        return when {
            !post && path.size == 2 && path[0] == "signin" -> browserPage(path[1])
            post && path == listOf("api", "auth", "browser", "start") -> startSignIn(body)
            post && path == listOf("api", "auth", "browser", "redeem") -> redeem(body)
            !post && path.size == 4 && path.take(3) == listOf("api", "auth", "browser") -> poll(path[3])
            post && path == listOf("api", "workspace", "connect") ->
                if (body.optString("key") == workspaceKey && body.optString("id") == workspaceId) json(200, JSONObject().put("workspace_id", workspaceId))
                else error(401, "wrong workspace key")
            !authorised(exchange.requestHeaders.getFirst("Authorization")) -> error(401, "not signed in")
            post && path == listOf("api", "account", "profile") -> updateProfile(body)
            !post && path == listOf("api", "domains") -> json(200, JSONObject().put("domains", JSONArray(domains.map(::domainJson))))
            !post && path == listOf("api", "domains", "rate") ->
                json(200, JSONObject().put("price_per_domain", pricePerDomain).put("domains", domains.size).put("total", pricePerDomain * domains.size))
            post && path == listOf("api", "domains") -> domainCommand(body)
            !post && path.size == 4 && path.take(2) == listOf("api", "domains") && path[3] == "pages" -> domainPages(path[2])
            path.size == 3 && path.take(2) == listOf("api", "warmup") -> warmup(path[2], if (post) body else null)
            post && path == listOf("api", "saved-views") -> savedView(body)
            post && path == listOf("api", "webhooks") -> webhook(body)
            else -> error(404, "no such call")
        }
    }

    private fun authorised(header: String?): Boolean {
        val bearer = header?.removePrefix("Bearer ") ?: return false
        return bearer == workspaceKey || bearer in tokens
    }

    private fun startSignIn(body: JSONObject): Reply {
        if (body.optString("address").isBlank()) return error(400, "address is required")
        val id = body.optString("id")
        attempts[id] = Attempt("%06d".format(random.nextInt(1_000_000)))
        return json(200, JSONObject().put("id", id).put("url", "$origin/signin/$id"))
    }

    private fun browserPage(id: String): Reply {
        val attempt = attempts[id] ?: return Reply(404, "<p>Unknown sign-in</p>", "text/html")
        attempt.signedIn = true
        return Reply(200, "<p>Signed in. Your code: <b id=\"code\">${attempt.code}</b></p>", "text/html")
    }

    private fun poll(id: String): Reply {
        val attempt = attempts[id] ?: return error(404, "unknown sign-in")
        return json(200, JSONObject().put("status", if (attempt.signedIn) "signed_in" else "pending"))
    }

    private fun redeem(body: JSONObject): Reply {
        val id = body.optString("id")
        val attempt = attempts[id]
        if (attempt == null || !attempt.signedIn || attempt.code != body.optString("code")) return error(401, "wrong code")
        attempts.remove(id)
        val token = UUID.randomUUID().toString()
        tokens += token
        return json(200, JSONObject().put("token", token))
    }

    private fun updateProfile(body: JSONObject): Reply {
        if (body.optString("name").isBlank()) return error(400, "name is required")
        body.keys().forEach { profile.put(it, body.get(it)) }
        return json(200, profile)
    }

    private fun domainJson(domain: Domain) = JSONObject().put("id", domain.id).put("name", domain.name)

    private fun domainCommand(body: JSONObject): Reply = when (body.optString("action")) {
        "add" -> {
            val name = body.optString("name").trim().lowercase()
            if ('.' !in name) error(400, "a domain name needs a dot")
            else json(200, domainJson(Domain("d${++ids}", name).also { domains += it }))
        }
        "remove" -> {
            val domain = domains.find { it.id == body.optString("domain_id") }
            if (domain == null) error(404, "unknown domain") else json(200, domainJson(domain.also { domains -= it }))
        }
        else -> error(400, "unknown action")
    }

    private fun domainPages(id: String): Reply {
        val domain = domains.find { it.id == id } ?: return error(404, "unknown domain")
        val verification = MessageDigest.getInstance("SHA-256").digest("$workspaceId:${domain.name}".toByteArray())
            .take(8).joinToString("") { "%02x".format(it) }
        val records = listOf(
            Triple("TXT", domain.name, "forwardslash-verification=$verification"),
            Triple("TXT", domain.name, "v=spf1 mx ~all"),
            Triple("TXT", "_dmarc.${domain.name}", "v=DMARC1; p=none; rua=mailto:postmaster@${domain.name}"),
        ).map { (type, host, value) -> JSONObject().put("type", type).put("host", host).put("value", value) }
        return json(200, domainJson(domain).put("records", JSONArray(records)))
    }

    private fun warmup(name: String, command: JSONObject?): Reply {
        val domain = domains.find { it.name == name } ?: return error(404, "unknown domain")
        when (command?.optString("action")) {
            null -> Unit
            "start" -> domain.warmup = "running"
            "pause" -> domain.warmup = "paused"
            "limit" -> domain.dailyLimit = command.optInt("daily_limit").takeIf { it > 0 } ?: return error(400, "daily limit must be positive")
            else -> return error(400, "unknown action")
        }
        return json(200, JSONObject().put("domain", domain.name).put("status", domain.warmup).put("daily_limit", domain.dailyLimit))
    }

    private fun savedView(body: JSONObject): Reply {
        val id = body.optString("id").ifEmpty { null }
        return when (body.optString("action")) {
            "save" -> when {
                body.optString("name").isBlank() -> error(400, "name is required")
                id != null && id !in savedViews -> error(404, "unknown view")
                else -> {
                    val view = JSONObject().put("id", id ?: "v${++ids}").put("name", body.getString("name")).put("query", body.optString("query"))
                    savedViews[view.getString("id")] = view
                    json(200, view)
                }
            }
            "delete" -> savedViews.remove(id)?.let { json(200, it) } ?: error(404, "unknown view")
            else -> error(400, "unknown action")
        }
    }

    private fun webhook(body: JSONObject): Reply = when (body.optString("action")) {
        "create" -> {
            val url = runCatching { URI(body.optString("url")) }.getOrNull()
            if (url?.scheme != "https" || url.host.isNullOrBlank()) error(400, "webhook url must be https")
            else JSONObject().put("id", "w${++ids}").put("url", url.toString()).put("event", body.optString("event"))
                .also { webhooks[it.getString("id")] = it }.let { json(200, it) }
        }
        "delete" -> webhooks.remove(body.optString("id"))?.let { json(200, it) } ?: error(404, "unknown webhook")
        else -> error(400, "unknown action")
    }

    private fun json(status: Int, body: JSONObject) = Reply(status, body.toString())

    private fun error(status: Int, message: String) = json(status, JSONObject().put("error", message))
}
