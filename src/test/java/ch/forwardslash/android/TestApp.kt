/*
 * Starts the app from its launcher intent under Robolectric against an API origin.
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
