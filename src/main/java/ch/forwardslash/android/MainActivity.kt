/*
 * Launcher activity: binds the app to the api_origin extra or API_ORIGIN, drops other origins'
 * credentials and keeps the API client.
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
