/*
 * Keeps a browser session cookie, a paired credential, a workspace-key credential and per-origin
 * MCP tokens in one private SharedPreferences file. Each value is stored as a Base64 IV and
 * ciphertext pair, encrypted with AES/GCM under a single key held in the Android keystore. Writes
 * go through writeSecret, or saveSessionCookie for the cookie, and reads go through readSecret or
 * readCookieHeader; each call fetches the same keystore key, creating it first if needed. Only one
 * of cookie, paired and workspace key survives a successful save of the latter two.
 * retainOnlyOrigin drops entries bound to an origin other than the active one.
 */
package ch.forwardslash.android.auth

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

class SecureSessionStore(context: Context) {
    /**
     * Uses the application context, so the store never holds on to the context passed in.
     */
    private val preferences = context.applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    fun hasSession(origin: String = "https://dev.session.example"): Boolean =
        readAuthSnapshot(origin) != null

    /**
     * Checks key presence only, without decrypting. Because && binds tighter than ||, the cookie
     * counts only when both of its keys exist, while paired or workspace credentials count if
     * their ciphertext alone exists.
     */
    internal fun hasStoredCredential(): Boolean =
        preferences.contains(CIPHERTEXT) && preferences.contains(IV) ||
            preferences.contains("paired_ciphertext") || preferences.contains("workspace_key_ciphertext")

    fun retainOnlyOrigin(origin: String): Boolean {
        // The marker is written at the end of every full run, so repeated calls with the same
        // origin return false at once, and a different origin triggers a full scan again.
        if (preferences.getString(MIGRATION_KEY, null) == origin)
            return false
        var touched = false
        // Any one of the three cookie keys triggers the check, so half-written cookie entries are
        // examined too.
        if (preferences.contains(CIPHERTEXT) || preferences.contains(IV) || preferences.contains("session_origin")) {
            if (credentialOriginStale(preferences.getString("session_origin", null), origin)) {
                clearCookie()
                touched = true
            }
        }
        // Paired and workspace-key credentials are dropped when bound to another origin.
        listOf(
            "paired_iv" to "paired_ciphertext",
            "workspace_key_iv" to "workspace_key_ciphertext"
        ).forEach { (iv, ciphertext) ->
            if (preferences.contains(ciphertext) || preferences.contains(iv)) {
                // Decrypts the credential only to read its "origin" field. If decryption or
                // validation fails, readSecret has already deleted the pair and storedOrigin is
                // null; a non-JSON value also yields null.
                val storedOrigin = readSecret(iv, ciphertext, 32768)?.let {
                    runCatching { JSONObject(it).opt("origin") as? String }.getOrNull()
                }
                if (credentialOriginStale(storedOrigin, origin)) {
                    preferences.edit().remove(iv).remove(ciphertext).commit()
                    touched = true
                }
            }
        }
        // Takes a snapshot of every stored key so MCP entries for other origins can be found by
        // name.
        val staleMcp = staleMcpPreferenceKeys(preferences.all.keys, origin)
        if (staleMcp.isNotEmpty()) {
            preferences.edit().apply {
                staleMcp.forEach { remove(it) }
                commit()
            }
            touched = true
        }
        // Runs even when nothing was removed, so that later calls for this origin skip the scan.
        preferences.edit().putString(MIGRATION_KEY, origin).commit()
        return touched
    }

    fun hasAnyNativeCredential(): Boolean =
        hasStoredCredential() || preferences.all.keys.any { it.matches(MCP_PREFERENCE) }

    fun clearAllNativeCredentials() {
        clear()
        // clear() handles the cookie, paired and workspace-key entries, and MCP entries are found
        // by key pattern. takeIf skips opening an editor when no MCP key exists.
        preferences.all.keys.filter { it.matches(MCP_PREFERENCE) }.takeIf(List<String>::isNotEmpty)
            ?.let { stale -> preferences.edit().apply { stale.forEach { remove(it) }; commit() } }
    }

    fun readCookieHeader(origin: String = "https://dev.session.example"): String? {
        // A cookie saved for a different origin reads as absent, but it is left in storage.
        if (preferences.getString("session_origin", null) != origin) return null
        if (!preferences.contains(CIPHERTEXT) || !preferences.contains(IV))
            return null
        return runCatching {
            val iv = Base64.decode(preferences.getString(IV, null), Base64.NO_WRAP)
            val ciphertext = Base64.decode(preferences.getString(CIPHERTEXT, null), Base64.NO_WRAP)
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(TAG_BITS, iv))
            val plain = String(cipher.doFinal(ciphertext), Charsets.UTF_8)
            // The plaintext must start with the session cookie name followed by "=" and be at most
            // 8192 characters. A failed check, like a bad Base64 value or a GCM tag mismatch,
            // throws inside runCatching, and the whole cookie entry is then removed.
            require(plain.startsWith("$SESSION_COOKIE=") && plain.length <= MAX_COOKIE_LENGTH)
            plain
        }.getOrElse {
            clearCookie()
            null
        }
    }

    fun saveSessionCookie(
        setCookieHeaders: List<String>,
        origin: String = "https://dev.session.example"
    ): Boolean {
        // Origins outside BROWSER_ORIGINS are rejected before the headers are parsed, so stored
        // data stays unchanged.
        if (origin !in BROWSER_ORIGINS) return false
        // Keep leaves storage alone and returns false. Clear wipes the cookie along with the
        // paired and workspace-key credentials and returns true. Save goes on to encrypt the
        // cookie.
        val cookie = when (val update = sessionCookieUpdate(setCookieHeaders)) {
            SessionCookieUpdate.Keep -> return false
            SessionCookieUpdate.Clear -> {
                clear()
                return true
            }
            is SessionCookieUpdate.Save -> update.cookie
        }
        return runCatching {
            val cipher = Cipher.getInstance(TRANSFORMATION)
            // No IV is supplied. The keystore key requires randomized encryption, so the cipher
            // generates a fresh IV, which is read back through cipher.iv and stored next to the
            // ciphertext.
            cipher.init(Cipher.ENCRYPT_MODE, key())
            val ciphertext = cipher.doFinal(cookie.toByteArray(Charsets.UTF_8))
            // Origin, IV and ciphertext go in one edit, so they are replaced together. The result
            // is commit's success flag, and any exception yields false.
            preferences.edit()
                .putString("session_origin", origin)
                .putString(IV, Base64.encodeToString(cipher.iv, Base64.NO_WRAP))
                .putString(CIPHERTEXT, Base64.encodeToString(ciphertext, Base64.NO_WRAP))
                .commit()
        }.getOrDefault(false)
    }


    fun readMcpToken(origin: String): String? {
        // An origin with no MCP suffix has no slot, so the lookup returns null.
        val suffix = mcpSuffix(origin) ?: return null
        return readSecret("mcp_${suffix}_iv", "mcp_${suffix}_ciphertext", MAX_MCP_TOKEN_LENGTH)
    }

    fun saveMcpToken(origin: String, token: String): Boolean {
        val suffix = mcpSuffix(origin) ?: return false
        // Accepts tokens of 16 to 1024 characters with no ISO control characters. A 15-character
        // token or one with a newline returns false without writing anything.
        if (token.length !in MIN_MCP_TOKEN_LENGTH..MAX_MCP_TOKEN_LENGTH || token.any(Char::isISOControl))
            return false
        return writeSecret("mcp_${suffix}_iv", "mcp_${suffix}_ciphertext", token)
    }

    fun clearMcpToken(origin: String) {
        val suffix = mcpSuffix(origin) ?: return
        preferences.edit().remove("mcp_${suffix}_iv").remove("mcp_${suffix}_ciphertext").commit()
    }

    private fun clearCookie() {
        preferences.edit()
            .remove(IV)
            .remove(CIPHERTEXT)
            .remove("session_origin")
            .commit()
    }

    internal fun readPaired(origin: String): PairedCredential? {
        // Only the ciphertext key is checked here. A missing IV makes readSecret fail and delete
        // the pair.
        if (!preferences.contains("paired_ciphertext")) return null
        return runCatching {
            readSecret("paired_iv", "paired_ciphertext", 32768)?.let {
                // Failures in JSON parsing or in PairedCredential.stored become null through
                // runCatching but leave the entry stored, since only readSecret's own failures
                // delete it.
                PairedCredential.stored(JSONObject(it), origin)
            }
        }.getOrNull()
    }

    internal fun savePaired(value: PairedCredential, origin: String): Boolean {
        // Validity for the origin is checked before anything is written, so an invalid value
        // leaves every slot as it was.
        if (!value.valid(origin)) return false
        return writeSecret("paired_iv", "paired_ciphertext", value.json().toString()).also { stored ->
            if (stored) {
                // Only after a successful write are the cookie and the workspace key removed; a
                // failed write keeps them.
                clearCookie()
                preferences.edit().remove("workspace_key_iv").remove("workspace_key_ciphertext").commit()
            }
        }
    }

    internal fun readWorkspaceKey(origin: String): WorkspaceKeyCredential? {
        if (!preferences.contains("workspace_key_ciphertext")) return null
        return runCatching {
            readSecret("workspace_key_iv", "workspace_key_ciphertext", 32768)?.let {
                WorkspaceKeyCredential.stored(JSONObject(it), origin)
            }
        }.getOrNull()
    }

    internal fun saveWorkspaceKey(value: WorkspaceKeyCredential, origin: String): Boolean {
        if (!value.valid(origin)) return false
        return writeSecret("workspace_key_iv", "workspace_key_ciphertext", value.json().toString())
            .also { stored ->
                if (stored) {
                    // Mirrors savePaired: a successful write removes the cookie and the paired
                    // credential.
                    clearCookie()
                    preferences.edit().remove("paired_iv").remove("paired_ciphertext").commit()
                }
            }
    }

    /** Returns the first stored credential for the origin: paired token, workspace key, then session cookie. */
    internal fun readAuthSnapshot(origin: String): String? {
        // Reads in priority order, so a paired token hides a workspace key or a cookie stored for
        // the same origin.
        readPaired(origin)?.let { return "paired:${it.token}" }
        readWorkspaceKey(origin)?.let { return "key:${it.token}" }
        return readCookieHeader(origin)
    }

    /** Removes the session cookie and the paired and workspace-key credentials. */
    fun clear() {
        clearCookie()
        preferences.edit()
            .remove("paired_iv")
            .remove("paired_ciphertext")
            .remove("workspace_key_iv")
            .remove("workspace_key_ciphertext")
            .commit()
    }

    private fun key(): SecretKey {
        // The AndroidKeyStore must be loaded, with a null parameter, before keys can be read from
        // it.
        val store = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        (store.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }
        // Reached only when the alias holds no secret key. The new key allows only GCM without
        // padding and with a randomized IV, matching TRANSFORMATION.
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
        generator.init(
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build()
        )
        return generator.generateKey()
    }


    // Entries that cannot be decrypted or fail validation are removed.
    private fun readSecret(ivKey: String, ciphertextKey: String, maxLength: Int): String? =
        runCatching {
            val iv = Base64.decode(preferences.getString(ivKey, null), Base64.NO_WRAP)
            val ciphertext = Base64.decode(preferences.getString(ciphertextKey, null), Base64.NO_WRAP)
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(TAG_BITS, iv))
            String(cipher.doFinal(ciphertext), Charsets.UTF_8).also {
                // A blank value or one longer than maxLength is treated like a decryption failure
                // and deleted.
                require(it.isNotBlank() && it.length <= maxLength)
            }
        }.getOrElse {
            // Both halves are removed, so a broken pair is never read again.
            preferences.edit().remove(ivKey).remove(ciphertextKey).commit()
            null
        }

    private fun writeSecret(ivKey: String, ciphertextKey: String, value: String): Boolean =
        runCatching {
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(Cipher.ENCRYPT_MODE, key())
            val ciphertext = cipher.doFinal(value.toByteArray(Charsets.UTF_8))
            preferences.edit()
                .putString(ivKey, Base64.encodeToString(cipher.iv, Base64.NO_WRAP))
                .putString(ciphertextKey, Base64.encodeToString(ciphertext, Base64.NO_WRAP))
                .commit()
        }.getOrDefault(false)

    private fun mcpSuffix(origin: String): String? = mcpPreferenceSuffix(origin)

    private sealed interface SessionCookieUpdate {
        object Keep : SessionCookieUpdate
        object Clear : SessionCookieUpdate
        class Save(val cookie: String) : SessionCookieUpdate
    }

    /** Clear for an empty value or Max-Age=0, Save for a value that fits the length limits, else Keep. */
    private fun sessionCookieUpdate(setCookieHeaders: List<String>): SessionCookieUpdate {
        val parts = setCookieHeaders.map { header -> header.split(';').map(String::trim) }
            .lastOrNull { it.first().substringBefore('=') == SESSION_COOKIE } ?: return SessionCookieUpdate.Keep
        val value = parts.first().substringAfter('=', "")
        val maxAge = parts.drop(1).lastOrNull { it.substringBefore('=').trim().equals("Max-Age", ignoreCase = true) }
        val cookie = "$SESSION_COOKIE=$value"
        return when {
            value.isEmpty() || maxAge?.substringAfter('=')?.trim() == "0" -> SessionCookieUpdate.Clear
            value.length >= MIN_COOKIE_LENGTH && cookie.length <= MAX_COOKIE_LENGTH -> SessionCookieUpdate.Save(cookie)
            else -> SessionCookieUpdate.Keep
        }
    }

    private companion object {
        const val PREFERENCES = "forwardslash_session_v1"
        const val IV = "session_iv"
        const val CIPHERTEXT = "session_ciphertext"
        const val MIGRATION_KEY = "credential_origin_migration_v1"
        const val KEY_ALIAS = "forwardslash_session_aes_v1"
        const val ANDROID_KEYSTORE = "AndroidKeyStore"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        // The GCM tag length used for decryption; it must match the tag produced at encryption for
        // doFinal to succeed.
        const val TAG_BITS = 128
        const val SESSION_COOKIE = "em_session"
        const val MIN_COOKIE_LENGTH = 24
        const val MAX_COOKIE_LENGTH = 8192
        const val MIN_MCP_TOKEN_LENGTH = 16
        const val MAX_MCP_TOKEN_LENGTH = 1024
    }
}
