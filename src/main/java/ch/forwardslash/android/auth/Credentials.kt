/*
 * Origin-bound credentials of SecureSessionStore and its origin rules (browser origins, stale
 * origins, MCP key names).
 */
package ch.forwardslash.android.auth

import java.net.URI
import java.security.MessageDigest
import org.json.JSONObject

/** Origins whose browser session cookie may be saved. */
internal val BROWSER_ORIGINS = setOf("https://dev.session.example")

/** Preference keys of MCP tokens: mcp_<suffix>_iv and mcp_<suffix>_ciphertext. */
internal val MCP_PREFERENCE = Regex("mcp_([0-9a-f]{32})_(iv|ciphertext)")

internal abstract class OriginCredential(val token: String, val origin: String) {
    fun valid(origin: String): Boolean = this.origin == origin && token.isNotBlank()

    fun json(): JSONObject = JSONObject().put("token", token).put("origin", origin)
}

/** A token paired through browser sign-in. */
internal class PairedCredential(token: String, origin: String) : OriginCredential(token, origin) {
    companion object {
        fun stored(json: JSONObject, origin: String) =
            PairedCredential(json.getString("token"), json.getString("origin")).also { require(it.valid(origin)) }
    }
}

/** A workspace key entered by the user. */
internal class WorkspaceKeyCredential(token: String, origin: String) : OriginCredential(token, origin) {
    companion object {
        fun stored(json: JSONObject, origin: String) =
            WorkspaceKeyCredential(json.getString("token"), json.getString("origin")).also { require(it.valid(origin)) }
    }
}

internal fun credentialOriginStale(stored: String?, active: String): Boolean = stored != active

/** A stable, key-safe suffix for an https origin; null for any other value. */
internal fun mcpPreferenceSuffix(origin: String): String? {
    val uri = runCatching { URI(origin) }.getOrNull() ?: return null
    if (uri.scheme != "https" || uri.host.isNullOrBlank() || !uri.rawPath.isNullOrEmpty() ||
        uri.rawQuery != null || uri.rawFragment != null || uri.rawUserInfo != null
    ) return null
    return MessageDigest.getInstance("SHA-256").digest(origin.toByteArray(Charsets.UTF_8))
        .take(16).joinToString("") { "%02x".format(it) }
}

internal fun staleMcpPreferenceKeys(keys: Collection<String>, origin: String): List<String> {
    val active = mcpPreferenceSuffix(origin)
    return keys.filter { key -> MCP_PREFERENCE.matchEntire(key)?.let { it.groupValues[1] != active } == true }
}
