/*
 * Stand-in for the phone: starts the driver API stub (DriverApiStub) on a free loopback port,
 * points the app's DriverNativeApi.baseUrl at it, opens the manifest's launcher activity in
 * Robolectric as a phone would, and prints what the screen shows. The README's start command runs
 * it; it checks nothing and is not one of the tests.
 */
package stubs

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.ellebex.driveralert.DriverNativeApi
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val stub = DriverApiStub.fromFile().start()
        DriverNativeApi.baseUrl = stub.url
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val screen = Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent).setup().get()
        println("Driver API stub on ${stub.url}; the screen of ${screen.localClassName}:")
        show(screen.window.decorView)
        stub.stop()
    }

    private fun show(view: View) {
        if (view is TextView) println("  [${view.javaClass.simpleName}] ${view.text.ifEmpty { view.hint ?: "" }}")
        if (view is ViewGroup) for (i in 0 until view.childCount) show(view.getChildAt(i))
    }
}
