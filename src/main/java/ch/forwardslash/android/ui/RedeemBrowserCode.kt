/*
 * Hands the entered browser code and id to the API, returning its result unchanged.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ForwardslashApi

internal fun redeemBrowserCode(api: ForwardslashApi, enteredCode: String, id: String) =
    api.redeemBrowserCode(enteredCode, id)
