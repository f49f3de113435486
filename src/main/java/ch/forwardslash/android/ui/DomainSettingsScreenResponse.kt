/*
 * Runs a workspace domain command through the API and returns its response unchanged.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.WorkspaceDomainCommand

internal suspend fun domainSettingsResponse(api: ForwardslashApi, command: WorkspaceDomainCommand): ApiResponse = api.executeWorkspaceDomainCommand(command)
