/*
 * Polls browser sign-in for the given id through the API, returning its result.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ForwardslashApi

internal fun pollBrowserSignIn(api: ForwardslashApi, id: String) =
    api.pollBrowserSignIn(id)
