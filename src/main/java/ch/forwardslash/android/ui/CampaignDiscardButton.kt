/*
 * Shows a Discard text button that passes all of its state to onDiscardConfirmed when tapped.
 */
package ch.forwardslash.android.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.CampaignBuilderView
import ch.forwardslash.android.data.CampaignBuilderWorkspace

@Composable
internal fun CampaignDiscardButton(view: CampaignBuilderView, discard: MutableState<CampaignDiscardReview?>, workflow: CampaignBuilderWorkspace, token: String, acknowledged: MutableState<Boolean>, onSaved: () -> Unit, onDismiss: () -> Unit) {
    // The button is disabled while view.pending is true, so taps do nothing until the view reports
    // no pending work.
    TextButton(onClick = { onDiscardConfirmed(view, discard, workflow, token, onSaved, onDismiss, acknowledged) }, enabled = !view.pending) { Text("Discard") }
}
