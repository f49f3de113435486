package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.SavedViewWriteCommand

/**
 * Sends [command] to the API from the saved views screen's write coroutine and returns the
 * API response.
 */
internal suspend fun ForwardslashApi.sendSavedViewWrite(command: SavedViewWriteCommand): ApiResponse =
    executeSavedViewWrite(command)
