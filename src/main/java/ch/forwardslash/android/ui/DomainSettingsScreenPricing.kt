/*
 * Fetches the workspace domain rate through the API as a suspending call.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi

internal suspend fun domainSettingsPricing(api: ForwardslashApi): ApiResponse = api.getWorkspaceDomainRate()
