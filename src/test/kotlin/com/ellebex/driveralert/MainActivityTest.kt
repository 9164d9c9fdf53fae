/*
 * Covers the launcher's two login steps through the StubTest helpers. A correct code from the stub
 * stores the mobile and a token that lets the trips screen load the driver's name. A wrong code
 * toasts the stub's message and leaves the token preference unset.
 */
package com.ellebex.driveralert

import android.widget.Button
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : StubTest() {
    @Test
    fun loginBySmsCodeAuthorisesTheTripsScreen() {
        val main = login("09120000001")
        assertEquals("09120000001", prefs.getString("driver_mobile", ""))
        assertTrue(prefs.getString("driver_auth_token", "")!!.isNotBlank())
        val trips = open(main, R.id.btnOpenTrips, DriverActiveTripsActivity::class.java)
        waitFor { texts(trips.window.decorView).any { it.startsWith("علی رضایی") } }
    }

    @Test
    fun wrongCodeShowsTheServerMessageAndStoresNothing() {
        val main = sendCode("09120000001")
        // The stub's codes are five digits starting at 10000, so "1" never matches.
        main.findViewById<EditText>(R.id.txtLoginCode).setText("1")
        main.findViewById<Button>(R.id.btnVerifyCode).performClick()
        waitFor { toast() == "کد تأیید اشتباه است." }
        assertEquals("", prefs.getString("driver_auth_token", ""))
    }
}
