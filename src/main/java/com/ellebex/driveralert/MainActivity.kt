/*
 * Wires four buttons: the two login steps run on a new plain Thread through call, which turns the
 * returned text, or the exception's message, into a toast back on the UI thread. The two screen
 * buttons read the saved mobile on the UI thread and pass it as the "mobile" extra. Login state
 * lives in the private "driver" preferences file. open therefore passes an empty string until a
 * verify has succeeded, in this run or an earlier one.
 */
package com.ellebex.driveralert

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

/**
 * The launcher: logs the driver in by SMS code, stores the mobile and auth token that the other
 * screens read, and opens the profile and active trips screens.
 */
class MainActivity : Activity() {
    private lateinit var txtMobile: EditText
    private lateinit var txtCode: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.decorView.layoutDirection = View.LAYOUT_DIRECTION_RTL
        setContentView(R.layout.activity_main)
        ElleBexFont.apply(window.decorView)
        txtMobile = findViewById(R.id.txtLoginMobile)
        txtCode = findViewById(R.id.txtLoginCode)
        findViewById<Button>(R.id.btnSendCode).setOnClickListener { call { DriverNativeApi.sendLoginOtp(mobile()) } }
        findViewById<Button>(R.id.btnVerifyCode).setOnClickListener { verifyCode() }
        findViewById<Button>(R.id.btnOpenProfile).setOnClickListener { open(DriverProfileActivity::class.java) }
        findViewById<Button>(R.id.btnOpenTrips).setOnClickListener { open(DriverActiveTripsActivity::class.java) }
    }

    private fun verifyCode() {
        val mobile = mobile()
        val code = txtCode.text.toString().trim()
        call {
            val result = DriverNativeApi.verifyLoginOtp(mobile, code)
            // This runs only after verifyLoginOtp returns, so a thrown error skips the write and a
            // wrong code leaves any stored token as it was.
            getSharedPreferences("driver", MODE_PRIVATE).edit()
                .putString("driver_mobile", result.mobile)
                .putString("driver_auth_token", result.authToken)
                .apply()
            "ورود انجام شد."
        }
    }

    private fun mobile() = txtMobile.text.toString().trim()

    private fun call(work: () -> String) {
        Thread {
            // Any Exception becomes the toast text, including one thrown by the preference write.
            // An exception with a null message falls back to the fixed connection-error text.
            val msg = try { work() } catch (ex: Exception) { ex.message ?: "خطای ارتباط با سرور" }
            runOnUiThread { Toast.makeText(this, msg, Toast.LENGTH_LONG).show() }
        }.start()
    }

    private fun open(screen: Class<out Activity>) {
        val mobile = getSharedPreferences("driver", MODE_PRIVATE).getString("driver_mobile", "").orEmpty()
        startActivity(Intent(this, screen).putExtra("mobile", mobile))
    }
}
