/*
 * Forwards a webhook command to the API and returns its response unchanged.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.WebhookCommand

/**
 * Private and suspending, so only coroutine code in this file can call it.
 */
private suspend fun fetchWebhookResponse(api: ForwardslashApi, command: WebhookCommand): ApiResponse = api.executeWebhookCommand(command)
