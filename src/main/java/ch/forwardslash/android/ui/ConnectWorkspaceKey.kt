/*
 * Passes the entered workspace key and id to the API, returning its result.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ForwardslashApi

internal fun connectWorkspaceKey(api: ForwardslashApi, enteredKey: String, id: String) =
    api.connectWorkspaceKey(enteredKey, id)
