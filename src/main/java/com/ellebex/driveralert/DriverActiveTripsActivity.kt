/*
 * Shows a driver's current trip situation on a right-to-left screen that is built entirely in
 * code. The screen has a fixed header, a driver summary, quick counts, and then one trip card
 * taken either from a pending offer or from the dashboard's current trip. Data comes from two
 * DriverNativeApi calls on a background thread and is drawn on the UI thread into the content
 * container, which is cleared at the start of every load. Trip-card buttons send an offer decision
 * or a trip action, also off the UI thread, and each success triggers a full reload so the card
 * shows the server's new state. buildPage must run before loadData, because all later rendering
 * writes into root and content.
 */
package com.ellebex.driveralert

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import org.json.JSONObject

class DriverActiveTripsActivity : Activity() {
    /**
     * Taken from the launching intent's "mobile" extra, or else from the "driver" shared
     * preferences. It is empty when neither has a value, and in that case renderData shows the
     * dashboard's own mobile instead.
     */
    private var mobile: String = ""
    /**
     * root holds the back button and the header, which are never removed. content is the
     * replaceable area that every load and render clears and refills. Touching either one before
     * buildPage runs throws, because both are lateinit.
     */
    private lateinit var root: LinearLayout
    private lateinit var content: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Forces right-to-left layout for the whole window whatever the device locale is, so each
        // horizontal row places its first child on the right.
        window.decorView.layoutDirection = View.LAYOUT_DIRECTION_RTL
        // The elvis chain covers both a missing extra and a null preference result, so mobile
        // always ends up non-null.
        mobile = intent.getStringExtra("mobile") ?: getSharedPreferences("driver", MODE_PRIVATE).getString("driver_mobile", "") ?: ""
        buildPage()
        loadData()
    }

    private fun buildPage() {
        val scroll = ScrollView(this)
        scroll.setBackgroundColor(Color.rgb(246, 248, 252))
        // Lets the vertical column stretch to at least the screen height when the content is
        // short.
        scroll.isFillViewport = true
        root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        root.setPadding(dp(14), dp(38), dp(14), dp(24))
        scroll.addView(root)
        setContentView(scroll)
        addBackButton()
        header("سفرهای فعال", "پیشنهاد سفر، سفر قبول‌شده و عملیات شروع/پایان")
        content = LinearLayout(this)
        content.orientation = LinearLayout.VERTICAL
        root.addView(content, matchWrap())
        // The font pass runs here on the static part of the page; renderData and the error path
        // run it again on the views they add later.
        ElleBexFont.apply(root)
    }

    private fun addBackButton() {
        val row = LinearLayout(this)
        row.orientation = LinearLayout.HORIZONTAL
        // Gravity.LEFT is absolute, so the back button stays on the left edge even though the
        // window is right-to-left.
        row.gravity = Gravity.LEFT
        val back = Button(this)
        back.text = "‹ برگشت"
        back.textSize = 12f
        back.setTextColor(Color.rgb(15, 23, 42))
        back.setTypeface(back.typeface, Typeface.BOLD)
        back.background = roundedSolid(Color.WHITE, dp(15), Color.rgb(226, 232, 240), 1)
        back.setPadding(dp(10), 0, dp(10), 0)
        back.setOnClickListener { finish() }
        row.addView(back, LinearLayout.LayoutParams(dp(96), dp(38)))
        val p = matchWrap()
        p.bottomMargin = dp(8)
        root.addView(row, p)
    }

    private fun header(title: String, sub: String) {
        val wrap = LinearLayout(this)
        wrap.orientation = LinearLayout.VERTICAL
        wrap.gravity = Gravity.CENTER
        wrap.setPadding(dp(18), dp(18), dp(18), dp(18))
        wrap.background = roundedGradient(Color.rgb(8, 15, 28), Color.rgb(16, 39, 62), dp(28))
        val logo = ImageView(this)
        logo.setImageResource(R.drawable.ellebex_logo)
        logo.adjustViewBounds = true
        logo.background = roundedSolid(Color.WHITE, dp(24), Color.TRANSPARENT, 0)
        logo.setPadding(dp(8), dp(8), dp(8), dp(8))
        logo.scaleType = ImageView.ScaleType.CENTER_INSIDE
        wrap.addView(logo, LinearLayout.LayoutParams(dp(86), dp(86)).apply { bottomMargin = dp(10) })
        val t = TextView(this)
        t.text = title
        t.textSize = 23f
        t.setTextColor(Color.WHITE)
        t.gravity = Gravity.CENTER
        t.setTypeface(t.typeface, Typeface.BOLD)
        wrap.addView(t, matchWrap())
        val s = TextView(this)
        s.text = sub
        s.textSize = 13f
        s.setTextColor(Color.rgb(203, 213, 225))
        s.gravity = Gravity.CENTER
        s.setPadding(0, dp(6), 0, 0)
        wrap.addView(s, matchWrap())
        val p = matchWrap()
        p.bottomMargin = dp(12)
        root.addView(wrap, p)
    }

    /**
     * Clears content and shows a placeholder card at once, then makes two blocking calls in
     * sequence on a new thread. Both calls must succeed before anything is rendered. If either one
     * throws, its message, or a default text, replaces the placeholder along with a retry button.
     * The retry button calls loadData again, so each retry starts a fresh thread.
     */
    private fun loadData() {
        content.removeAllViews()
        card("در حال بروزرسانی", "اطلاعات سفرهای راننده از سرور خوانده می‌شود...")
        Thread {
            try {
                val dash = DriverNativeApi.fetchNativeDashboard(this)
                val pending = DriverNativeApi.fetchPendingOffer(this)
                runOnUiThread { renderData(dash, pending) }
            } catch (e: Exception) {
                runOnUiThread {
                    content.removeAllViews()
                    card("خطا در دریافت سفرها", e.message ?: "ارتباط با سرور برقرار نشد.")
                    val retry = button("بروزرسانی دوباره") { loadData() }
                    val rp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(52))
                    rp.topMargin = dp(6)
                    content.addView(retry, rp)
                    ElleBexFont.apply(root)
                }
            }
        }.start()
    }

    /**
     * Missing "stats" or "driver" objects become empty JSONObjects, so every opt call returns its
     * default instead of failing. Cards are added in a fixed order: driver, stats, then exactly
     * one trip card or empty-state card, and finally the back/refresh row.
     */
    private fun renderData(dash: JSONObject, pending: JSONObject) {
        content.removeAllViews()
        val stats = dash.optJSONObject("stats") ?: JSONObject()
        val d = dash.optJSONObject("driver") ?: JSONObject()
        val name = d.optString("fullName", "راننده تاکسی‌شیک")
        // A mobile taken from the intent or the preferences wins; the dashboard's mobile is used
        // only when that value is blank.
        val m = if (mobile.isBlank()) d.optString("mobile", "") else mobile
        val verify = d.optString("verifyStatus", "—")
        card("راننده", "$name\n$m\nوضعیت: $verify")
        card("آمار سریع", "سفر جاری: ${stats.optInt("current", 0)} | تمام‌شده: ${stats.optInt("completed", 0)} | کنسل‌شده: ${stats.optInt("cancelled", 0)}")
        // "trip_offer" gives a card with accept/reject buttons, and "trip_assigned" gives a card
        // with trip actions. Any other type, including a missing one that defaults to "none",
        // falls back to the dashboard's currentTrip. That trip is shown only when its id is
        // positive. For example, type "none" with currentTrip {"id":0} gives the empty-state card.
        val pendingType = pending.optString("type", "none")
        if (pendingType == "trip_offer") {
            tripCard("پیشنهاد سفر جدید", pending, true)
        } else if (pendingType == "trip_assigned") {
            tripCard("سفر قبول‌شده", pending, false)
        } else {
            val current = dash.optJSONObject("currentTrip") ?: JSONObject()
            if (current.optInt("id", 0) > 0) tripCard("سفر جاری", current, false)
            else card("سفر فعالی وجود ندارد", "فعلاً پیشنهادی برای این راننده ثبت نشده است. با دریافت نوتیف، سفر جدید همین‌جا هم نمایش داده می‌شود.")
        }
        val row = LinearLayout(this)
        row.orientation = LinearLayout.HORIZONTAL
        val back = button("بازگشت") { finish() }
        // In right-to-left order the back button lands on the right. The two 6dp margins leave a
        // 12dp gap between the two equal-weight buttons.
        row.addView(back, LinearLayout.LayoutParams(0, dp(52), 1f).apply { marginEnd = dp(6) })
        val refresh = button("بروزرسانی") { loadData() }
        row.addView(refresh, LinearLayout.LayoutParams(0, dp(52), 1f).apply { marginStart = dp(6) })
        content.addView(row, matchWrap().apply { topMargin = dp(8) })
        ElleBexFont.apply(content)
    }

    /**
     * Each field tries a camelCase key first and then a snake_case key, so one card can render
     * both pending payloads and dashboard trips. For example, {"trip_id":42} with no "id" key
     * gives tripId 42, and a payload with none of the three id keys gives 0.
     */
    private fun tripCard(title: String, j: JSONObject, offerMode: Boolean) {
        val tripId = j.optInt("id", j.optInt("trip_id", j.optInt("reserve_id", 0)))
        val from = j.optString("fromCity", j.optString("from_city", ""))
        val to = j.optString("toCity", j.optString("to_city", ""))
        val pass = j.optString("passenger", j.optString("passenger_name", ""))
        val date = j.optString("tripDate", j.optString("trip_date", j.optString("date", "")))
        val time = j.optString("tripTime", j.optString("trip_time", ""))
        val car = j.optString("carName", j.optString("car_name", ""))
        val price = j.optString("priceText", j.optString("price", ""))
        val status = j.optString("status", "")
        // When there is no statusText, the raw status is shown. When both are empty, the status
        // line is left out.
        val statusText = j.optString("statusText", status)
        val box = LinearLayout(this)
        box.orientation = LinearLayout.VERTICAL
        box.setPadding(dp(15), dp(14), dp(15), dp(14))
        box.background = roundedSolid(Color.WHITE, dp(24), Color.rgb(226, 232, 240), 1)
        val h = TextView(this)
        h.text = title
        h.textSize = 17f
        h.setTextColor(Color.rgb(15, 23, 42))
        h.setTypeface(h.typeface, Typeface.BOLD)
        box.addView(h)
        // Blank fields are shown as a dash, except a blank time, which adds nothing after the
        // date.
        val body = "مسیر: ${if (from.isBlank()) "—" else from} ← ${if (to.isBlank()) "—" else to}\n" +
            "مسافر: ${if (pass.isBlank()) "—" else pass}\n" +
            "تاریخ/ساعت: ${if (date.isBlank()) "—" else date} ${if (time.isBlank()) "" else time}\n" +
            "خودرو: ${if (car.isBlank()) "—" else car}\n" +
            "مبلغ: ${if (price.isBlank()) "—" else price}" +
            (if (statusText.isBlank()) "" else "\nوضعیت: $statusText")
        val b = TextView(this)
        b.text = body
        b.textSize = 13f
        b.setTextColor(Color.rgb(71, 85, 105))
        b.setPadding(0, dp(9), 0, 0)
        b.gravity = Gravity.RIGHT
        box.addView(b)
        val row = LinearLayout(this)
        row.orientation = LinearLayout.HORIZONTAL
        row.setPadding(0, dp(12), 0, 0)
        if (offerMode) {
            row.addView(actionButton("رد سفر", Color.rgb(185, 28, 28)) { doOffer(tripId, "reject") }, LinearLayout.LayoutParams(0, dp(52), 1f).apply { marginEnd = dp(6) })
            row.addView(actionButton("پذیرش سفر", Color.rgb(22, 101, 52)) { doOffer(tripId, "accept") }, LinearLayout.LayoutParams(0, dp(52), 1f).apply { marginStart = dp(6) })
        } else {
            // Statuses are compared ignoring case. AcceptedByDriver gets cancel and start, and
            // InProgress or Ongoing gets one full-width finish button. Any other non-blank status
            // gets no buttons. A blank status gets the same cancel and start pair as
            // AcceptedByDriver.
            if (status.equals("AcceptedByDriver", true)) {
                row.addView(actionButton("کنسل", Color.rgb(185, 28, 28)) { doTripAction(tripId, "cancel") }, LinearLayout.LayoutParams(0, dp(52), 1f).apply { marginEnd = dp(6) })
                row.addView(actionButton("شروع سفر", Color.rgb(22, 101, 52)) { doTripAction(tripId, "start") }, LinearLayout.LayoutParams(0, dp(52), 1f).apply { marginStart = dp(6) })
            } else if (status.equals("InProgress", true) || status.equals("Ongoing", true)) {
                row.addView(actionButton("پایان سفر", Color.rgb(17, 24, 39)) { doTripAction(tripId, "finish") }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(52)))
            } else if (status.isNotBlank()) {
                // در پایان سفر یا وضعیت غیرفعال، فقط کارت نمایش داده می‌شود و عملیاتی لازم نیست.
            } else {
                row.addView(actionButton("کنسل", Color.rgb(185, 28, 28)) { doTripAction(tripId, "cancel") }, LinearLayout.LayoutParams(0, dp(52), 1f).apply { marginEnd = dp(6) })
                row.addView(actionButton("شروع سفر", Color.rgb(22, 101, 52)) { doTripAction(tripId, "start") }, LinearLayout.LayoutParams(0, dp(52), 1f).apply { marginStart = dp(6) })
            }
        }
        // The row is attached only when it holds buttons, so status-only cards do not end with an
        // empty 12dp padded strip.
        if (row.childCount > 0) box.addView(row, matchWrap())
        val p = matchWrap()
        p.bottomMargin = dp(10)
        content.addView(box, p)
    }

    /**
     * A tripId of zero or less stops before any network call; this covers payloads whose id keys
     * were all missing. On success, the string returned by respondOffer is shown as a toast and
     * the screen reloads. On failure, only a toast appears and the current cards stay as they are.
     */
    private fun doOffer(tripId: Int, decision: String) {
        if (tripId <= 0) { showMessage("شناسه سفر معتبر نیست."); return }
        showMessage("در حال ارسال پاسخ...")
        Thread {
            try {
                val msg = DriverNativeApi.respondOffer(this, tripId, decision)
                runOnUiThread { showMessage(msg); loadData() }
            } catch (e: Exception) { runOnUiThread { showMessage(e.message ?: "خطا در ثبت پاسخ") } }
        }.start()
    }

    /**
     * Same flow as doOffer, but for the "cancel", "start" and "finish" actions sent through
     * tripAction. A failed action leaves the existing buttons in place so the driver can tap
     * again.
     */
    private fun doTripAction(tripId: Int, action: String) {
        if (tripId <= 0) { showMessage("شناسه سفر معتبر نیست."); return }
        showMessage("در حال ثبت عملیات...")
        Thread {
            try {
                val msg = DriverNativeApi.tripAction(this, tripId, action)
                runOnUiThread { showMessage(msg); loadData() }
            } catch (e: Exception) { runOnUiThread { showMessage(e.message ?: "خطا در ثبت عملیات") } }
        }.start()
    }

    /**
     * Appends a simple title-and-body card to content with a 10dp bottom gap. It is used for the
     * placeholder, error, driver, stats and empty-state cards.
     */
    private fun card(title: String, body: String) {
        val c = LinearLayout(this)
        c.orientation = LinearLayout.VERTICAL
        c.setPadding(dp(15), dp(14), dp(15), dp(14))
        c.background = roundedSolid(Color.WHITE, dp(22), Color.rgb(226, 232, 240), 1)
        val h = TextView(this)
        h.text = title
        h.textSize = 16f
        h.setTextColor(Color.rgb(15, 23, 42))
        h.setTypeface(h.typeface, Typeface.BOLD)
        c.addView(h)
        val b = TextView(this)
        b.text = body
        b.textSize = 13f
        b.setTextColor(Color.rgb(100, 116, 139))
        b.setPadding(0, dp(8), 0, 0)
        b.gravity = Gravity.RIGHT
        c.addView(b)
        val p = matchWrap()
        p.bottomMargin = dp(10)
        content.addView(c, p)
    }

    /**
     * A plain action button in the default dark fill, used for the navigation and retry buttons.
     */
    private fun button(text: String, click: () -> Unit): Button = actionButton(text, Color.rgb(17, 24, 39), click)

    private fun actionButton(text: String, color: Int, click: () -> Unit): Button {
        val b = Button(this)
        b.text = text
        b.setTextColor(Color.WHITE)
        b.textSize = 14f
        b.setTypeface(b.typeface, Typeface.BOLD)
        b.background = roundedSolid(color, dp(18), Color.TRANSPARENT, 0)
        b.setOnClickListener { click() }
        return b
    }

    private fun showMessage(text: String) { Toast.makeText(this, text, Toast.LENGTH_LONG).show() }
    /**
     * The radius arrives already in pixels because callers pass dp(...), while the stroke width is
     * given in dp and converted here. A width of 0 draws no border.
     */
    private fun roundedSolid(color: Int, radius: Int, strokeColor: Int, strokeWidth: Int) = GradientDrawable().apply { setColor(color); cornerRadius = radius.toFloat(); if (strokeWidth > 0) setStroke(dp(strokeWidth), strokeColor) }
    private fun roundedGradient(start: Int, end: Int, radius: Int) = GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(start, end)).apply { cornerRadius = radius.toFloat() }
    /**
     * Multiplies by the screen density and truncates toward zero; for example, 14 at density 2.75
     * gives 38.5, which becomes 38 pixels.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
    /**
     * The view takes the full width and wraps its content height.
     */
    private fun matchWrap() = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
}
