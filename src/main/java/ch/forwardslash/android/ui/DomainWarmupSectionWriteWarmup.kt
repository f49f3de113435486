/*
 * Reads the workspace warmup of a command's domain; the command itself is not executed here.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.WorkspaceWarmupCommand

internal suspend fun domainWarmupWriteWarmup(api: ForwardslashApi, command: WorkspaceWarmupCommand): ApiResponse = api.getWorkspaceWarmup(command.domain)
