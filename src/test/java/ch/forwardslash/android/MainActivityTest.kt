package ch.forwardslash.android

import ch.forwardslash.android.auth.PairedCredential
import ch.forwardslash.android.auth.SecureSessionStore
import ch.forwardslash.android.stubs.AndroidKeyStoreStandIn
import ch.forwardslash.android.stubs.BackendStandIn
import ch.forwardslash.android.ui.accountProfileResponse
import ch.forwardslash.android.ui.pollBrowserSignIn
import ch.forwardslash.android.ui.redeemBrowserCode
import ch.forwardslash.android.ui.startBrowserSignIn
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The README's start command: the launcher starts the app against the backend stand-in, and it signs in. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun launcherStartsAppAgainstStandInAndSignsIn() = BackendStandIn("ws-1", "workspace-key-1", 5).use { backend ->
        AndroidKeyStoreStandIn.install()
        val store = SecureSessionStore(RuntimeEnvironment.getApplication())
        assertTrue(store.savePaired(PairedCredential("old-token", "https://other.example"), "https://other.example"))

        val activity = launchApp(backend.origin)
        println("Started ${activity.componentName.className} against ${backend.origin}")
        assertNull(store.readPaired("https://other.example"))
        assertTrue(!store.hasStoredCredential())

        val start = startBrowserSignIn(activity.api, "ada@example.com", "email", "attempt-1")
        val page = URL(start.body.getString("url")).readText()
        println("Browser page: $page")
        assertEquals("signed_in", pollBrowserSignIn(activity.api, "attempt-1").body.getString("status"))
        val code = Regex("<b id=\"code\">(\\d+)</b>").find(page)!!.groupValues[1]
        assertEquals(200, redeemBrowserCode(activity.api, code, "attempt-1").status)
        assertTrue(store.readAuthSnapshot(backend.origin)!!.startsWith("paired:"))

        val profile = accountProfileResponse(activity.api, JSONObject().put("name", "Ada"))
        println("Signed in; profile answered ${profile.status} ${profile.body}")
        assertEquals("Ada", profile.body.getString("name"))
    }
}
