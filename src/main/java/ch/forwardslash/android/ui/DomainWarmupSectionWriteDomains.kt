/*
 * Lists the workspace domains through the API, taking no other input.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi

internal suspend fun domainWarmupWriteDomains(api: ForwardslashApi): ApiResponse = api.getWorkspaceDomains()
