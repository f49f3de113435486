/*
 * The launcher activity. It binds the app to one API origin, the api_origin extra or the build's
 * API_ORIGIN, drops credentials stored for any other origin, and keeps the API client for the
 * app's screens.
 */
package ch.forwardslash.android

import android.app.Activity
import android.os.Bundle
import ch.forwardslash.android.auth.SecureSessionStore
import ch.forwardslash.android.data.ForwardslashApi

class MainActivity : Activity() {
    lateinit var api: ForwardslashApi
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val origin = intent.getStringExtra("api_origin") ?: BuildConfig.API_ORIGIN
        val store = SecureSessionStore(this)
        store.retainOnlyOrigin(origin)
        api = ForwardslashApi(store, origin)
    }
}
