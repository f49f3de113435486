/*
 * Loads the workspace domain pages for the domain a command names.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.WorkspaceDomainCommand

/**
 * A null domainId throws IllegalArgumentException before the API is called.
 */
internal suspend fun domainSettingsResult(api: ForwardslashApi, command: WorkspaceDomainCommand): ApiResponse = api.getWorkspaceDomainPages(requireNotNull(command.domainId))
