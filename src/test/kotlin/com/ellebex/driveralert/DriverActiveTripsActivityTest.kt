/*
 * Drives the active trips screen against the stub with two seeded drivers, the approved and
 * rejected mobiles, through the offer, reject, accept, start, finish, cancel and error flows. Each
 * test logs in through the launcher, opens the screen from its button, and waits for the refresh
 * label, which the helpers treat as the sign that a load has finished. State is read from the
 * screen's TextViews and Buttons and straight from the stub's trip objects. Tests also edit those
 * objects to stage what another driver or the server would do.
 */
package com.ellebex.driveralert

import android.view.View
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DriverActiveTripsActivityTest : StubTest() {
    private val approved = "09120000001"
    private val rejected = "09120000002"

    private fun trips(mobile: String): DriverActiveTripsActivity {
        val screen = open(login(mobile), R.id.btnOpenTrips, DriverActiveTripsActivity::class.java)
        waitFor { shows(screen, "بروزرسانی") }
        return screen
    }

    private fun shows(screen: DriverActiveTripsActivity, text: String) = texts(screen.window.decorView).contains(text)

    private fun buttons(view: View) = views(view, Button::class.java)

    private fun labels(screen: DriverActiveTripsActivity) = buttons(screen.window.decorView).map { it.text.toString() }

    private fun press(screen: DriverActiveTripsActivity, label: String) = buttons(screen.window.decorView).first { it.text == label }.performClick()

    /** Clicks a button and waits for its toast, if any, and the reloaded screen. */
    private fun click(screen: DriverActiveTripsActivity, label: String, message: String? = null) {
        press(screen, label)
        // When a message is given, the wait needs that exact text as the latest toast as well as
        // the refresh label. Without a message it only checks that the label is shown.
        waitFor { (message == null || toast() == message) && shows(screen, "بروزرسانی") }
    }

    /**
     * The card is the first TextView starting with the route prefix. first throws
     * NoSuchElementException when no card is shown.
     */
    private fun card(screen: DriverActiveTripsActivity) = texts(screen.window.decorView).first { it.startsWith("مسیر: ") }

    @Test
    fun viewShowsTheDriverStatsAndTheOfferAndRefreshAndBackWork() {
        val screen = trips(approved)
        assertTrue(shows(screen, "علی رضایی\n$approved\nوضعیت: Approved"))
        assertTrue(shows(screen, "سفر جاری: 0 | تمام‌شده: 0 | کنسل‌شده: 0"))
        assertTrue(shows(screen, "پیشنهاد سفر جدید"))
        assertEquals("مسیر: تهران ← قم\nمسافر: حسین کریمی\nتاریخ/ساعت: 1405/10/02 08:30\nخودرو: 405\nمبلغ: ۲٬۵۰۰٬۰۰۰ تومان", card(screen))
        // Emptying offeredTo withdraws trip 101 from this driver in the stub, so the reload should
        // fall back to the no-active-trip text.
        stub.trip(101)!!.put("offeredTo", org.json.JSONArray())
        click(screen, "بروزرسانی")
        assertTrue(shows(screen, "سفر فعالی وجود ندارد"))
        press(screen, "‹ برگشت")
        assertTrue(screen.isFinishing)
    }

    @Test
    fun answeringAnOfferAcceptsOrRejectsItAndReloads() {
        val screen = trips(rejected)
        click(screen, "رد سفر", "سفر رد شد.")
        assertTrue(card(screen).startsWith("مسیر: تهران ← کاشان"))
        // Rejecting removes only the rejecting mobile from offeredTo, so trip 101 stays offered to
        // the approved driver while this driver moves on to the next offered trip.
        assertEquals("[\"$approved\"]", stub.trip(101)!!.getJSONArray("offeredTo").toString())
        click(screen, "پذیرش سفر", "سفر پذیرفته شد.")
        assertTrue(shows(screen, "سفر قبول‌شده"))
        assertTrue(card(screen).endsWith("وضعیت: AcceptedByDriver"))
        assertEquals(rejected, stub.trip(102)!!.getString("driver"))
        // The accepted card adds cancel and start buttons between the screen's fixed buttons,
        // listed in view order.
        assertEquals(listOf("‹ برگشت", "کنسل", "شروع سفر", "بازگشت", "بروزرسانی"), labels(screen))
    }

    @Test
    fun runningTheTripStartsAndFinishesItOrCancelsIt() {
        val screen = trips(approved)
        click(screen, "پذیرش سفر", "سفر پذیرفته شد.")
        click(screen, "شروع سفر", "سفر شروع شد.")
        assertTrue(shows(screen, "سفر جاری"))
        assertTrue(card(screen).endsWith("وضعیت: InProgress"))
        assertEquals(listOf("‹ برگشت", "پایان سفر", "بازگشت", "بروزرسانی"), labels(screen))
        assertTrue(shows(screen, "سفر جاری: 1 | تمام‌شده: 0 | کنسل‌شده: 0"))
        click(screen, "پایان سفر", "سفر به پایان رسید.")
        assertEquals("Completed", stub.trip(101)!!.getString("status"))
        assertTrue(shows(screen, "سفر جاری: 0 | تمام‌شده: 1 | کنسل‌شده: 0"))
        assertTrue(shows(screen, "سفر فعالی وجود ندارد"))
        assertEquals(listOf("‹ برگشت", "بازگشت", "بروزرسانی"), labels(screen))

        // Giving trip 102 to this driver as accepted stages a second running trip, so cancel can
        // be tested after the first trip completed.
        stub.trip(102)!!.put("driver", approved).put("status", "AcceptedByDriver")
        click(screen, "بروزرسانی")
        click(screen, "کنسل", "سفر لغو شد.")
        assertEquals("Cancelled", stub.trip(102)!!.getString("status"))
        assertTrue(shows(screen, "سفر جاری: 0 | تمام‌شده: 1 | کنسل‌شده: 1"))
    }

    @Test
    fun anOfferAnotherDriverTookIsReportedAsTaken() {
        val screen = trips(rejected)
        // Another driver takes trip 101 after the screen loaded, so the stub answers status
        // "taken" and the reload shows the next offer.
        stub.trip(101)!!.put("driver", approved).put("status", "AcceptedByDriver")
        click(screen, "پذیرش سفر", "این سفر قبلاً توسط راننده دیگری گرفته شده است.")
        assertTrue(card(screen).startsWith("مسیر: تهران ← کاشان"))
        assertEquals(approved, stub.trip(101)!!.getString("driver"))
    }

    @Test
    fun aFailedCallShowsTheErrorCardWhoseRetryLoadsAgain() {
        val screen = trips(approved)
        val token = prefs.getString("driver_auth_token", "")
        // The stub checks the token on every call except the two login steps, so a token it does
        // not hold makes the refresh end on the error card.
        prefs.edit().putString("driver_auth_token", "stale").apply()
        press(screen, "بروزرسانی")
        waitFor { shows(screen, "خطا در دریافت سفرها") }
        assertTrue(shows(screen, "نشست راننده معتبر نیست. دوباره وارد شوید."))
        // Putting back the saved token lets the error card's retry load normally again.
        prefs.edit().putString("driver_auth_token", token).apply()
        click(screen, "بروزرسانی دوباره")
        assertTrue(shows(screen, "پیشنهاد سفر جدید"))
    }
}
