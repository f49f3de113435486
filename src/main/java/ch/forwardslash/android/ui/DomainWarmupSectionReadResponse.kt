/*
 * Reads the workspace warmup for the given domain string through the API.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi

internal suspend fun domainWarmupReadResponse(api: ForwardslashApi, domain: String): ApiResponse = api.getWorkspaceWarmup(domain)
