/*
 * The campaign editor's discard review, close and reload.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.CampaignBuilderView
import ch.forwardslash.android.data.CampaignBuilderWorkspace
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Carries what the confirm step needs: the draft's (scope, source) key, the edit that wrote it,
 * and the follow-up action. Keeping the edit means a newer save is not discarded.
 */
data class CampaignDiscardReview(val scope: String, val source: String, val edit: Long, val action: String)

/** With no local draft the editor closes at once; otherwise a review of the draft awaits confirmation. */
internal fun onDiscardConfirmed(view: CampaignBuilderView, discard: MutableState<CampaignDiscardReview?>, workflow: CampaignBuilderWorkspace, token: String, onSaved: () -> Unit, onDismiss: () -> Unit, acknowledged: MutableState<Boolean>) {
    /**
     * Returning the Unit call ends the function here, so no review is set.
     */
    val edit = view.edit ?: return closeEditor(workflow, token, onSaved, onDismiss, acknowledged)
    discard.value = CampaignDiscardReview(view.scope, view.source, edit, "close")
}

internal fun closeEditor(workflow: CampaignBuilderWorkspace, token: String, onSaved: () -> Unit, onDismiss: () -> Unit, acknowledged: MutableState<Boolean>) {
    workflow.close(token)
    // closeEditor calls close first, so the view is already null when either callback runs.
    // acknowledged decides between onSaved and onDismiss.
    if (acknowledged.value) onSaved() else onDismiss()
}

internal fun loadEditor(scope: CoroutineScope, workflow: CampaignBuilderWorkspace, token: String, workspaceId: String, campaignId: String, reload: Boolean) {
    // The load is fire-and-forget. The editor sees it only through the workspace's Compose-backed
    // view, which goes from pending to settled.
    scope.launch { workflow.load(token, workspaceId, campaignId, reload) }
}
