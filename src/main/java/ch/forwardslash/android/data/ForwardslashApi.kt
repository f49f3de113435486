/*
 * JSON client of the API at one origin, sending the stored credential (bearer token or cookie).
 * Coroutine calls run on Dispatchers.IO; non-2xx answers are returned, not thrown.
 */
package ch.forwardslash.android.data

import ch.forwardslash.android.auth.PairedCredential
import ch.forwardslash.android.auth.SecureSessionStore
import ch.forwardslash.android.auth.WorkspaceKeyCredential
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Sends JSON requests to one API origin over HttpURLConnection and attaches whatever credential
 * SecureSessionStore holds for that origin at the moment of each call. redeemBrowserCode and
 * connectWorkspaceKey store a new credential only after a 2xx answer, so later requests pick it up
 * through request() with no other hand-off. The non-suspend methods block the calling thread,
 * while the suspend ones switch to Dispatchers.IO through io(). A session guard takes a snapshot
 * of the stored credential and later compares against it, so a caller can tell whether the sign-in
 * changed between capture and use.
 */
class ForwardslashApi(private val store: SecureSessionStore, private val origin: String) {

    /**
     * This call blocks the calling thread. On Android, network I/O on the main thread throws
     * NetworkOnMainThreadException, so callers have to run it elsewhere.
     */
    fun startBrowserSignIn(address: String, provider: String, id: String): ApiResponse =
        request("POST", "/api/auth/browser/start", JSONObject().put("address", address).put("provider", provider).put("id", id))

    fun pollBrowserSignIn(id: String): ApiResponse = request("GET", "/api/auth/browser/$id")

    fun redeemBrowserCode(code: String, id: String): ApiResponse =
        request("POST", "/api/auth/browser/redeem", JSONObject().put("code", code).put("id", id)).also {
            // The token is bound to this client's origin, not to anything in the response. If the
            // token field is missing, optString gives an empty string.
            if (it.ok) store.savePaired(PairedCredential(it.body.optString("token"), origin), origin)
        }

    fun connectWorkspaceKey(key: String, id: String): ApiResponse =
        request("POST", "/api/workspace/connect", JSONObject().put("key", key).put("id", id)).also {
            // The key is stored exactly as it was passed in. A rejected key never reaches the
            // store, so any earlier credential stays in place.
            if (it.ok) store.saveWorkspaceKey(WorkspaceKeyCredential(key, origin), origin)
        }

    fun updateAccountProfile(payload: JSONObject): ApiResponse = request("POST", "/api/account/profile", payload)

    suspend fun getWorkspaceDomains(): ApiResponse = io { request("GET", "/api/domains") }

    suspend fun getWorkspaceDomainRate(): ApiResponse = io { request("GET", "/api/domains/rate") }

    suspend fun getWorkspaceDomainPages(domainId: String): ApiResponse = io { request("GET", "/api/domains/$domainId/pages") }

    suspend fun executeWorkspaceDomainCommand(command: WorkspaceDomainCommand): ApiResponse =
        io { request("POST", "/api/domains", command.json()) }

    suspend fun getWorkspaceWarmup(domain: String): ApiResponse = io { request("GET", "/api/warmup/$domain") }

    /**
     * The domain goes into the path, and json() sends only action and daily_limit.
     */
    suspend fun executeWorkspaceWarmup(command: WorkspaceWarmupCommand): ApiResponse =
        io { request("POST", "/api/warmup/${command.domain}", command.json()) }

    suspend fun executeSavedViewWrite(command: SavedViewWriteCommand): ApiResponse = io { request("POST", "/api/saved-views", command.json()) }

    suspend fun executeWebhookCommand(command: WebhookCommand): ApiResponse = io { request("POST", "/api/webhooks", command.json()) }

    /**
     * This guard and the team chat guard use the same snapshot comparison. They differ only in
     * name.
     */
    fun captureNativeCampaignSessionGuard(): () -> Boolean = sessionGuard()

    fun captureNativeTeamChatSessionGuard(): () -> Boolean = sessionGuard()

    /** Holds while the credential stored now is still the one stored. */
    private fun sessionGuard(): () -> Boolean {
        val captured = store.readAuthSnapshot(origin)
        // If the guard was captured while signed out, captured is null and the guard never holds,
        // even after a later sign-in. Example: the guard captures "key:key-1", then savePaired
        // stores "paired:t"; the snapshots differ and the guard returns false.
        return { captured != null && store.readAuthSnapshot(origin) == captured }
    }

    /**
     * Runs the blocking call on Dispatchers.IO and resumes the caller with its result. Connection
     * exceptions propagate to the caller instead of becoming an ApiResponse.
     */
    private suspend fun io(call: () -> ApiResponse): ApiResponse = withContext(Dispatchers.IO) { call() }

    private fun request(method: String, path: String, body: JSONObject? = null): ApiResponse {
        // The URL is built by plain concatenation, so an origin ending in a slash gives a double
        // slash before the path.
        val connection = URL(origin + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.setRequestProperty("Accept", "application/json")
            // readAuthSnapshot answers "paired:<token>", "key:<key>" or the Cookie header.
            store.readAuthSnapshot(origin)?.let { credential ->
                val bearer = listOf("paired:", "key:").find(credential::startsWith)?.let { credential.removePrefix(it) }
                // "paired:abc" is sent as "Bearer abc" and "key:k" as "Bearer k". Any other
                // snapshot is sent verbatim as the Cookie header.
                if (bearer != null) connection.setRequestProperty("Authorization", "Bearer $bearer")
                else connection.setRequestProperty("Cookie", credential)
            }
            if (body != null) {
                // doOutput has to be set before outputStream is requested, because
                // HttpURLConnection otherwise throws ProtocolException.
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            // Reading the status blocks until the server answers. A network failure throws here,
            // not as a status.
            val status = connection.responseCode
            // errorStream can be null, for example when there is no body. The safe-call chain plus
            // orEmpty turns that into an empty string.
            val text = (if (status in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader()?.use { it.readText() }.orEmpty()
            // An empty or non-JSON body becomes an empty JSONObject. For example, a 502 with an
            // HTML page gives status 502 and {}, so callers see missing keys rather than a parse
            // error.
            return ApiResponse(status, runCatching { JSONObject(text) }.getOrDefault(JSONObject()))
        } finally {
            // Runs on every path, including when an exception is thrown.
            connection.disconnect()
        }
    }
}
