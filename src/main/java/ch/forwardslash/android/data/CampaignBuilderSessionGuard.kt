/*
 * Each call fetches a new campaign session guard from the API and returns the check without
 * running it.
 */
package ch.forwardslash.android.data

private class CampaignBuilderSessionGuard(private val api: ForwardslashApi) : () -> (() -> Boolean) {
  override fun invoke(): () -> Boolean = api.captureNativeCampaignSessionGuard()
}
