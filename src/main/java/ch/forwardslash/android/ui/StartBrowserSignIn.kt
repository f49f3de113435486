/*
 * Starts browser sign-in by passing address, provider and id to the API, returning its result
 * directly.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ForwardslashApi

internal fun startBrowserSignIn(
    api: ForwardslashApi,
    address: String,
    provider: String,
    id: String,
) = api.startBrowserSignIn(address, provider, id)
