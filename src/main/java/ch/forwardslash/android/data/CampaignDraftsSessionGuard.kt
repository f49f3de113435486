/*
 * Each call fetches a new campaign session guard from the API and leaves callers to run the
 * Boolean check.
 */
package ch.forwardslash.android.data

private class CampaignDraftsSessionGuard(private val api: ForwardslashApi) : () -> (() -> Boolean) {
  override fun invoke(): () -> Boolean = api.captureNativeCampaignSessionGuard()
}
