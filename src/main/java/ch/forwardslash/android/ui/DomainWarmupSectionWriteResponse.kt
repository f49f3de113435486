/*
 * Sends a workspace warmup command to the API and returns the response as it comes.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.WorkspaceWarmupCommand

internal suspend fun domainWarmupWriteResponse(api: ForwardslashApi, command: WorkspaceWarmupCommand): ApiResponse = api.executeWorkspaceWarmup(command)
