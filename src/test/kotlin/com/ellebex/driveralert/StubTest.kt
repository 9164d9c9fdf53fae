package com.ellebex.driveralert

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Button
import android.widget.EditText
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.DriverApiStub

/** Starts the driver API stub for each test, points the app at it, and runs the app from its launcher. */
abstract class StubTest {
    lateinit var stub: DriverApiStub

    val context: Context get() = RuntimeEnvironment.getApplication()
    val prefs get() = context.getSharedPreferences("driver", Context.MODE_PRIVATE)

    @Before
    fun startStub() {
        stub = DriverApiStub.fromFile().start()
        DriverNativeApi.baseUrl = stub.url
    }

    @After
    fun stopStub() = stub.stop()

    /** Lets the app's worker threads answer and runs what they post to the main thread. */
    fun waitFor(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (what()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    /** Every view of a type under a view, in order. */
    fun <T : View> views(view: View, type: Class<T>): List<T> = listOfNotNull(view.takeIf { type.isInstance(it) }?.let(type::cast)) +
        if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it), type) } else emptyList()

    fun texts(view: View) = views(view, TextView::class.java).map { it.text.toString() }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    /** Opens the launcher activity as the phone does. */
    fun launch(): MainActivity {
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    /** Asks for a login code from the launcher and waits until the stub has sent it. */
    fun sendCode(mobile: String): MainActivity {
        val main = launch()
        main.findViewById<EditText>(R.id.txtLoginMobile).setText(mobile)
        main.findViewById<Button>(R.id.btnSendCode).performClick()
        waitFor { stub.sentCodes[mobile] != null && toast() != null }
        return main
    }

    /** Logs the driver in from the launcher with the code the stub sent. */
    fun login(mobile: String): MainActivity {
        val main = sendCode(mobile)
        main.findViewById<EditText>(R.id.txtLoginCode).setText(stub.sentCodes[mobile])
        main.findViewById<Button>(R.id.btnVerifyCode).performClick()
        waitFor { toast() == "ورود انجام شد." }
        return main
    }

    /** Opens, as the app does, the screen that the launcher's button starts. */
    fun <T : Activity> open(main: MainActivity, button: Int, screen: Class<T>): T {
        main.findViewById<Button>(button).performClick()
        val intent = shadowOf(main).nextStartedActivity
        check(intent.component?.className == screen.name) { "opened ${intent.component}" }
        return Robolectric.buildActivity(screen, intent).setup().get()
    }
}
