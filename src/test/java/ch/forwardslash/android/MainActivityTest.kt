/*
 * Runs the launcher flow end to end. A credential stored for another origin must be gone once
 * MainActivity starts against BackendStandIn, and then browser sign-in runs through its start,
 * poll and redeem steps. The six-digit code is read from the page that the start response links
 * to. Redeeming it stores a paired token, which the profile update then relies on.
 */
package ch.forwardslash.android

import ch.forwardslash.android.auth.PairedCredential
import ch.forwardslash.android.auth.SecureSessionStore
import ch.forwardslash.android.stubs.AndroidKeyStoreStandIn
import ch.forwardslash.android.stubs.BackendStandIn
import ch.forwardslash.android.ui.*
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The README's start command: the launcher starts the app against the backend stand-in, and it signs in. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun launcherStartsAppAgainstStandInAndSignsIn() = BackendStandIn("ws-1", "key-1", 5).use { backend ->
        AndroidKeyStoreStandIn.install()
        val store = SecureSessionStore(RuntimeEnvironment.getApplication())
        assertTrue(store.savePaired(PairedCredential("old", "https://other.example"), "https://other.example"))
        val api = launchApp(backend.origin).api
        // The other origin's paired token is gone because onCreate ran retainOnlyOrigin for the
        // backend origin.
        assertFalse(store.hasStoredCredential())

        val page = URL(startBrowserSignIn(api, "ada@example.com", "email", "a").body.getString("url")).readText()
        assertEquals("signed_in", pollBrowserSignIn(api, "a").body.getString("status"))
        assertEquals(200, redeemBrowserCode(api, Regex("\\d{6}").find(page)!!.value, "a").status)
        // Only a 2xx redeem stores the token, so this also confirms the redeem was accepted.
        assertTrue(store.readAuthSnapshot(backend.origin)!!.startsWith("paired:"))
        val profile = accountProfileResponse(api, JSONObject().put("name", "Ada"))
        println("Started MainActivity against ${backend.origin}, signed in: profile ${profile.status} ${profile.body}")
        assertEquals("Ada", profile.body.getString("name"))
    }
}
