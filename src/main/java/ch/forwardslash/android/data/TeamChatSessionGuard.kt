/*
 * Each call fetches a new team chat session guard from the API and returns the check without
 * running it.
 */
package ch.forwardslash.android.data

private class TeamChatSessionGuard(private val api: ForwardslashApi) : () -> (() -> Boolean) {
  override fun invoke(): () -> Boolean = api.captureNativeTeamChatSessionGuard()
}
