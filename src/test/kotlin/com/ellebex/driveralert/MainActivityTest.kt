package com.ellebex.driveralert

import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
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
        val main = launch()
        main.findViewById<EditText>(R.id.txtLoginMobile).setText("09120000001")
        main.findViewById<Button>(R.id.btnSendCode).performClick()
        waitFor { stub.sentCodes["09120000001"] != null && toast() != null }
        main.findViewById<EditText>(R.id.txtLoginCode).setText("1")
        main.findViewById<Button>(R.id.btnVerifyCode).performClick()
        waitFor { toast() == "کد تأیید اشتباه است." }
        assertEquals("", prefs.getString("driver_auth_token", ""))
    }
}
