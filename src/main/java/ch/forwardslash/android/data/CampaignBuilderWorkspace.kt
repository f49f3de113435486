/*
 * Campaign editor workspace: local drafts per (workspace id, campaign id) with the edit that wrote
 * them, the published view, and a session guard per editor token.
 */
package ch.forwardslash.android.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** What the editor shows: pending while a load runs; edit is null when there is no local draft. */
data class CampaignBuilderView(val pending: Boolean, val scope: String, val source: String, val edit: Long?)

class CampaignBuilderWorkspace(private val api: ForwardslashApi) {
    private val drafts = mutableMapOf<Pair<String, String>, Pair<Long, String>>()
    private val guards = mutableMapOf<String, () -> Boolean>()
    private var edits = 0L

    var view: CampaignBuilderView? by mutableStateOf(null)
        private set

    /** Keeps the draft of a campaign and returns the edit that wrote it. */
    fun saveLocalDraft(scope: String, source: String, draft: String): Long {
        val edit = ++edits
        drafts[scope to source] = edit to draft
        refresh(scope, source)
        return edit
    }

    /** Drops the draft when edit is the stored one and the token's session guard holds. */
    fun discardLocalDraft(token: String, scope: String, source: String, edit: Long): Boolean {
        if (drafts[scope to source]?.first != edit || guards[token]?.invoke() != true) return false
        drafts.remove(scope to source)
        refresh(scope, source)
        return true
    }

    suspend fun load(token: String, workspaceId: String, campaignId: String, reload: Boolean) {
        val current = view
        if (!reload && current != null && current.scope == workspaceId && current.source == campaignId && token in guards) return
        publish(workspaceId, campaignId, pending = true)
        guards[token] = withContext(Dispatchers.IO) { api.captureNativeCampaignSessionGuard() }
        publish(workspaceId, campaignId, pending = false)
    }

    fun close(token: String) {
        guards.remove(token)
        view = null
    }

    private fun refresh(scope: String, source: String) {
        view?.let { if (it.scope == scope && it.source == source) publish(scope, source, it.pending) }
    }

    private fun publish(scope: String, source: String, pending: Boolean) {
        view = CampaignBuilderView(pending, scope, source, drafts[scope to source]?.first)
    }
}
