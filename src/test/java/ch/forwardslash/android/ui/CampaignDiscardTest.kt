/*
 * Exercises the campaign discard buttons in Compose against a CampaignBuilderWorkspace that is
 * signed in with key-1 and has loaded campaign c-1 of ws-1 under editor token "t", so a session
 * guard exists for "t". show renders the discard button while no review is pending and the confirm
 * button once one is. Its callbacks record whether the editor closed as saved or as dismissed, and
 * closed stays empty if it did not close. The tests cover discarding a draft, closing without one,
 * the disabled button while pending, a reload action, and a stale edit or changed credential
 * blocking the discard.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createComposeRule
import ch.forwardslash.android.auth.PairedCredential
import ch.forwardslash.android.auth.SecureSessionStore
import ch.forwardslash.android.data.CampaignBuilderView
import ch.forwardslash.android.data.CampaignBuilderWorkspace
import ch.forwardslash.android.launchApp
import ch.forwardslash.android.stubs.BackendStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CampaignDiscardTest {
    @get:Rule
    val compose = createComposeRule()
    private val backend = BackendStandIn("ws-1", "key-1", 5)
    /**
     * connectWorkspaceKey runs before load, so the guard captured for "t" holds a non-null
     * snapshot. A guard captured while signed out would never hold.
     */
    private val workflow = CampaignBuilderWorkspace(launchApp(backend.origin).api.also { connectWorkspaceKey(it, "key-1", "ws-1") })
        .also { runBlocking { it.load("t", "ws-1", "c-1", false) } }
    private val discard = mutableStateOf<CampaignDiscardReview?>(null)
    private val acknowledged = mutableStateOf(false)
    private var closed = ""

    @After
    fun stop() = backend.close()

    /**
     * When the confirm button shows, action replaces the stored review's action, so a test can
     * turn a close into a reload.
     */
    private fun show(action: String = "close", view: CampaignBuilderView? = null) = compose.setContent {
        val review = discard.value
        if (review == null) (view ?: workflow.view)?.let { CampaignDiscardButton(it, discard, workflow, "t", acknowledged, { closed = "saved" }, { closed = "dismissed" }) }
        else CampaignDiscardConfirmButton(discard, workflow, "t", review.copy(action = action), acknowledged, { closed = "saved" }, { closed = "dismissed" }, rememberCoroutineScope(), "ws-1", "c-1")
    }

    private fun tap() = compose.onNodeWithText("Discard").performClick().also { compose.waitForIdle() }

    @Test
    fun discardingADraftClosesTheEditor() {
        val edit = workflow.saveLocalDraft("ws-1", "c-1", "Subject")
        show()
        tap()
        // The first tap only sets the review. The second tap confirms it, clears it and closes as
        // dismissed, because acknowledged is false.
        assertEquals(CampaignDiscardReview("ws-1", "c-1", edit, "close"), discard.value)
        tap()
        assertEquals(null to "dismissed", discard.value to closed)
        runBlocking { workflow.load("t", "ws-1", "c-1", false) }
        // close() dropped the view and the guard, so this load runs in full, and edit reads null
        // because the draft was removed.
        assertNull(workflow.view!!.edit)
    }

    @Test
    fun withoutDraftTheEditorClosesAtOnceAndWhilePendingNothingHappens() {
        // A pending view disables the button, so the tap below changes nothing and edit 1 is never
        // reviewed.
        show(view = CampaignBuilderView(true, "ws-1", "c-1", 1))
        compose.onNodeWithText("Discard").assertIsNotEnabled()
        tap()
        assertEquals(null to "", discard.value to closed)
        acknowledged.value = true
        // workflow.view has no draft, so one tap closes at once. With acknowledged set to true,
        // the saved callback runs.
        show(view = workflow.view)
        tap()
        assertEquals(null to "saved", discard.value to closed)
    }

    @Test
    fun anotherActionReloadsTheCampaignWithoutItsDraft() {
        workflow.saveLocalDraft("ws-1", "c-1", "Subject")
        show("reload")
        tap()
        tap()
        // The reload runs in a coroutine, so the test waits for a settled view with no draft.
        // closed stays empty because a reload does not close the editor.
        compose.waitUntil { workflow.view?.let { !it.pending && it.edit == null } == true }
        assertEquals("", closed)
    }

    @Test
    fun aStaleEditOrABrokenSessionGuardDropsNothing() {
        workflow.saveLocalDraft("ws-1", "c-1", "Subject")
        show()
        tap()
        // This newer save makes the review's edit stale, so the next tap drops nothing.
        val edit = workflow.saveLocalDraft("ws-1", "c-1", "Subject 2")
        tap()
        discard.value = CampaignDiscardReview("ws-1", "c-1", edit, "close")
        // Storing another credential breaks the guard captured at load. So even the current edit
        // survives, and the editor does not close.
        SecureSessionStore(RuntimeEnvironment.getApplication()).savePaired(PairedCredential("t", backend.origin), backend.origin)
        tap()
        assertEquals(edit to "", workflow.view!!.edit to closed)
    }
}
