/*
 * Runs ForwardslashApi against BackendStandIn through a launched MainActivity, so each test uses
 * the app's own store and origin. The tests cover failed sign-ins that must leave nothing stored,
 * profile validation, and domain, warmup, saved-view and webhook writes. They also check that
 * session guards stop holding once the stored credential changes. signIn connects key-1 for ws-1,
 * the pair the backend was built with. Every test that needs authorization calls signIn first.
 */
package ch.forwardslash.android.data

import ch.forwardslash.android.auth.PairedCredential
import ch.forwardslash.android.auth.SecureSessionStore
import ch.forwardslash.android.launchApp
import ch.forwardslash.android.stubs.BackendStandIn
import ch.forwardslash.android.ui.*
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ForwardslashApiTest {
    private val backend = BackendStandIn("ws-1", "key-1", 5)
    /**
     * The backend is created on the line above because launchApp needs its origin. stop() closes
     * it after each test.
     */
    private val api = launchApp(backend.origin).api

    @After
    fun stop() = backend.close()

    private fun signIn() = assertEquals(200, connectWorkspaceKey(api, "key-1", "ws-1").status)

    private suspend fun domain(action: String, id: String? = null, name: String? = null) =
        domainSettingsResponse(api, WorkspaceDomainCommand(action, id, name))

    @Test
    fun browserSignInMistakesStoreNothing() {
        // A blank address is expected to get 400, and polling an id that was never started is
        // expected to get 404.
        assertEquals(400, startBrowserSignIn(api, " ", "email", "a").status)
        assertEquals(404, pollBrowserSignIn(api, "a").status)
        startBrowserSignIn(api, "ada@example.com", "email", "a")
        assertEquals("pending", pollBrowserSignIn(api, "a").body.getString("status"))
        assertEquals(401, redeemBrowserCode(api, "wrong", "a").status)
        // This 401 shows that neither the failed redeem nor the pending poll stored a credential.
        assertEquals(401, accountProfileResponse(api, JSONObject().put("name", "Ada")).status)
    }

    @Test
    fun workspaceKeyIsStoredOnlyWhenAccepted() = runBlocking {
        // A wrong key gets 401, and connectWorkspaceKey stores only on a 2xx answer. So the next
        // authorized read is still 401.
        assertEquals(401, connectWorkspaceKey(api, "key-2", "ws-1").status)
        assertEquals(401, domainWarmupWriteDomains(api).status)
        signIn()
        assertEquals(200, domainWarmupWriteDomains(api).status)
    }

    @Test
    fun profileKeepsItsFields() {
        signIn()
        assertEquals(400, accountProfileResponse(api, JSONObject().put("name", " ")).status)
        val profile = accountProfileResponse(api, JSONObject().put("name", "Ada").put("company", "Acme")).body
        assertEquals("Ada Acme", profile.getString("name") + " " + profile.getString("company"))
    }

    @Test
    fun domainsArePricedAddedAndRemoved() = runBlocking {
        signIn()
        val added = domain("add", name = "mail.example.com").body.getString("id")
        domain("add", name = "news.example.org")
        // localhost is expected to be refused as a domain name.
        assertEquals(400, domain("add", name = "localhost").status)
        // The total for the two added domains is expected to be 10.
        assertEquals(10, domainSettingsPricing(api).body.getInt("total"))
        // The response is expected to carry DNS records for the added domain, the second of which
        // is its _dmarc host. The remove later in the test still gets 200, so the domain is still
        // there at that point.
        val records = domainSettingsResult(api, WorkspaceDomainCommand("remove", added)).body.getJSONArray("records")
        assertEquals("_dmarc.mail.example.com", records.getJSONObject(1).getString("host"))
        // Removing an unknown id is expected to get 404. The final read then counts one of the two
        // domains left.
        assertEquals(404, domain("remove", "d9").status)
        assertEquals(200, domain("remove", added).status)
        assertEquals(1, domainWarmupWriteDomains(api).body.getJSONArray("domains").length())
    }

    @Test
    fun warmupIsReadAndWritten() = runBlocking {
        signIn()
        domain("add", name = "mail.example.com")
        // A newly added domain is expected to start with warmup off. Starting it and then setting
        // a limit of 40 should read back as "running 40".
        assertEquals("off", domainWarmupReadResponse(api, "mail.example.com").body.getString("status"))
        domainWarmupWriteResponse(api, WorkspaceWarmupCommand("mail.example.com", "start"))
        domainWarmupWriteResponse(api, WorkspaceWarmupCommand("mail.example.com", "limit", 40))
        val warmup = domainWarmupWriteWarmup(api, WorkspaceWarmupCommand("mail.example.com", "read")).body
        assertEquals("running 40", warmup.getString("status") + " " + warmup.getInt("daily_limit"))
        // Warmup for a domain that was never added is expected to get 404.
        assertEquals(404, domainWarmupReadResponse(api, "other.example.com").status)
    }

    @Test
    fun savedViewsAndWebhooksAreWritten() = runBlocking {
        signIn()
        // Saving without an id creates a view and returns its id. Saving with that id and a blank
        // name is expected to get 400, and a rename is expected to return the new name.
        val id = api.sendSavedViewWrite(SavedViewWriteCommand("save", name = "Open", query = "is:open")).body.getString("id")
        assertEquals(400, api.sendSavedViewWrite(SavedViewWriteCommand("save", id, " ")).status)
        assertEquals("Closed", api.sendSavedViewWrite(SavedViewWriteCommand("save", id, "Closed")).body.getString("name"))
        assertEquals(200, api.sendSavedViewWrite(SavedViewWriteCommand("delete", id)).status)
        // A second delete of the same id is expected to get 404.
        assertEquals(404, api.sendSavedViewWrite(SavedViewWriteCommand("delete", id)).status)
        // An http webhook url is expected to be refused, while the https one below is accepted.
        assertEquals(400, api.executeWebhookCommand(WebhookCommand("create", url = "http://hooks.example.com")).status)
        val hook = api.executeWebhookCommand(WebhookCommand("create", url = "https://hooks.example.com", event = "reply")).body
        assertEquals(404, api.executeWebhookCommand(WebhookCommand("delete", hook.getString("id") + "x")).status)
        assertEquals(200, api.executeWebhookCommand(WebhookCommand("delete", hook.getString("id"))).status)
    }

    @Test
    fun sessionGuardsHoldUntilTheCredentialChanges() {
        signIn()
        val guards = listOf(api.captureNativeCampaignSessionGuard(), api.captureNativeTeamChatSessionGuard())
        assertTrue(guards.all { it() })
        // A second store on the same application context writes a different paired credential.
        // That changes the snapshot both guards compare against, so neither holds afterwards.
        SecureSessionStore(RuntimeEnvironment.getApplication()).savePaired(PairedCredential("t", backend.origin), backend.origin)
        assertFalse(guards.any { it() })
    }
}
