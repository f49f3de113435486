/*
 * Checks SecureSessionStore under Robolectric with the in-memory keystore. The tests cover which
 * Set-Cookie lines are kept, that saving one sign-in credential replaces the others, that MCP
 * tokens are kept per https origin, and that retainOnlyOrigin and sign-out clear the right
 * entries. Every check reads back through the public read methods, so the tests pin what callers
 * observe rather than the preference layout.
 */
package ch.forwardslash.android.auth

import ch.forwardslash.android.stubs.AndroidKeyStoreStandIn
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SecureSessionStoreTest {
    /**
     * install() runs inside also, so the provider is registered before the SecureSessionStore
     * constructor runs.
     */
    private val store = SecureSessionStore(RuntimeEnvironment.getApplication().also { AndroidKeyStoreStandIn.install() })
    private val browser = "https://dev.session.example"
    private val api = "https://api.example"
    private val cookie = "em_session=" + "c".repeat(24)

    @Test
    fun sessionCookieIsSavedReadAndCleared() {
        // Refusal is expected both for an origin not listed in BROWSER_ORIGINS and when the only
        // em_session value is short. Attributes after the first semicolon are dropped from the
        // stored value.
        assertFalse(store.saveSessionCookie(listOf("$cookie; Path=/"), "https://elsewhere.example"))
        assertFalse(store.saveSessionCookie(listOf("em_session=short; Path=/", "other=1")))
        assertTrue(store.saveSessionCookie(listOf("other=1", "$cookie; Path=/; HttpOnly")))
        assertEquals(cookie, store.readCookieHeader())
        assertEquals(cookie, store.readAuthSnapshot(browser))
        // A Max-Age=0 line still counts as a successful save, but it leaves no cookie behind.
        assertTrue(store.saveSessionCookie(listOf("em_session=gone; Max-Age=0")))
        assertNull(store.readCookieHeader())
    }

    @Test
    fun savingOneCredentialDropsTheOthers() {
        assertTrue(store.saveSessionCookie(listOf(cookie)))
        // This save is expected to fail because the credential's origin differs from the origin
        // passed in, which is the mismatch valid() rejects.
        assertFalse(store.savePaired(PairedCredential("token-1", api), browser))
        assertTrue(store.savePaired(PairedCredential("token-1", browser), browser))
        assertNull(store.readCookieHeader(browser))
        assertEquals("paired:token-1", store.readAuthSnapshot(browser))
        assertTrue(store.saveWorkspaceKey(WorkspaceKeyCredential("key-1", browser), browser))
        assertNull(store.readPaired(browser))
        assertEquals("key:key-1", store.readAuthSnapshot(browser))
        assertNull(store.readAuthSnapshot(api))
    }

    @Test
    fun mcpTokensAreKeptPerHttpsOrigin() {
        val token = "t".repeat(16)
        // A token one character short of 16, a token with a trailing newline, and an http origin
        // are each expected to be refused.
        assertFalse(store.saveMcpToken(api, token.drop(1)))
        assertFalse(store.saveMcpToken(api, token + "\n"))
        assertFalse(store.saveMcpToken("http://api.example", token))
        assertTrue(store.saveMcpToken(api, token))
        assertNull(store.readMcpToken(browser))
        assertEquals(token, store.readMcpToken(api))
        store.clearMcpToken(api)
        assertNull(store.readMcpToken(api))
    }

    @Test
    fun retainOnlyOriginDropsOtherOriginsOnce() {
        assertTrue(store.saveSessionCookie(listOf(cookie)))
        assertTrue(store.saveMcpToken(browser, "b".repeat(16)))
        assertTrue(store.saveMcpToken(api, "a".repeat(16)))
        assertTrue(store.retainOnlyOrigin(api))
        // Once nothing from other origins is left, a repeat call is expected to return false.
        assertFalse(store.retainOnlyOrigin(api))
        assertNull(store.readCookieHeader(browser))
        assertNull(store.readMcpToken(browser))
        assertEquals("a".repeat(16), store.readMcpToken(api))
    }

    @Test
    fun signOutClearsEveryCredential() {
        assertTrue(store.savePaired(PairedCredential("token-1", api), api))
        assertTrue(store.saveMcpToken(api, "a".repeat(16)))
        assertTrue(store.hasAnyNativeCredential())
        store.clearAllNativeCredentials()
        assertFalse(store.hasAnyNativeCredential())
    }
}
