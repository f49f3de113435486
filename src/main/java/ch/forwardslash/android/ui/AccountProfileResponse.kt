/*
 * Forwards an account profile payload to the API and returns whatever it returns.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ForwardslashApi
import org.json.JSONObject

internal fun accountProfileResponse(api: ForwardslashApi, payload: JSONObject) =
    api.updateAccountProfile(payload)
