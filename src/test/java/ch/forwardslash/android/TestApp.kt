/*
 * Starts the app as the launcher does, under Robolectric, against a given API origin, with the
 * keystore stand-in registered.
 */
package ch.forwardslash.android

import ch.forwardslash.android.stubs.AndroidKeyStoreStandIn
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

internal fun launchApp(origin: String): MainActivity {
    AndroidKeyStoreStandIn.install()
    val app = RuntimeEnvironment.getApplication()
    val launcher = checkNotNull(app.packageManager.getLaunchIntentForPackage(app.packageName)) { "no launcher activity" }
    return Robolectric.buildActivity(MainActivity::class.java, launcher.putExtra("api_origin", origin)).setup().get()
}
