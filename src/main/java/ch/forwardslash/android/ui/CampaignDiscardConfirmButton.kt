/*
 * Confirms a pending discard. A tap clears the review and asks the workspace to drop the ticket's
 * local draft. If that succeeds, it closes or reloads the editor.
 */
package ch.forwardslash.android.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.CampaignBuilderWorkspace
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun CampaignDiscardConfirmButton(discard: MutableState<CampaignDiscardReview?>, workflow: CampaignBuilderWorkspace, token: String, ticket: CampaignDiscardReview, acknowledged: MutableState<Boolean>, onSaved: () -> Unit, onDismiss: () -> Unit, scope: CoroutineScope, workspaceId: String, campaignId: String) {
    TextButton(onClick = {
        discard.value = null
        if (workflow.discardLocalDraft(token, ticket.scope, ticket.source, ticket.edit)) {
            // Only the action "close" closes the editor; any other value reloads it.
            if (ticket.action == "close") { closeEditor(workflow, token, onSaved, onDismiss, acknowledged) } else { loadEditor(scope, workflow, token, workspaceId, campaignId, true) }
        }
    }) { Text("Discard") }
}
