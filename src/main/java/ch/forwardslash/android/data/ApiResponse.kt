/*
 * The HTTP status and JSON body of one API call; a non-2xx answer is returned, not thrown.
 */
package ch.forwardslash.android.data

import org.json.JSONObject

data class ApiResponse(val status: Int, val body: JSONObject) {
    val ok: Boolean get() = status in 200..299
}
