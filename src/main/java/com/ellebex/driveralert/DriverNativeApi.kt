/*
 * Client for the driver API server: each public call builds a request, sends it over
 * HttpURLConnection and returns a data class, a message string or the raw JSONObject. The login
 * calls and fetchProfile send URL-encoded forms through postForm. saveProfile streams a hand-built
 * multipart body through writeField and writeFile. The dashboard, offer and trip calls go through
 * authorizedPost and postJson, and every reply passes through readResponse and parseJson, which
 * throw IllegalStateException on HTML or unreadable text. authorizedPost reads the mobile and auth
 * token, and fetchProfile and saveProfile read the token, from the "driver" SharedPreferences; no
 * code in this object writes those keys, so they must be stored before these calls.
 */
package com.ellebex.driveralert

import android.content.Context
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/**
 * Holds no state besides baseUrl; each request opens its own connection with Connection: close and
 * blocks until the reply is read, so callers must run these methods off Android's main thread.
 */
object DriverNativeApi {
    /** The driver API server's address, without a trailing slash. */
    var baseUrl = "https://driver-api.example"

    /**
     * Built only by fetchProfile, where a missing key becomes 0, false or an empty string.
     */
    data class DriverProfile(
        val id: Int,
        val fullName: String,
        val mobile: String,
        val nationalCode: String,
        val address: String,
        val carTypeId: Int,
        val carName: String,
        val carBrand: String,
        val carClass: String,
        val driverCarBrand: String,
        val driverCarModel: String,
        val active: Boolean,
        val verified: Boolean,
        val rejectReason: String,
        val selfieWithCarImageUrl: String,
        val vehicleCardImageUrl: String,
        val nationalCardImageUrl: String,
        val insuranceImageUrl: String,
        val licenseImageUrl: String
    )

    /**
     * toString falls back to a fixed label containing the id when title is blank or only
     * whitespace, so any text built from toString is never empty.
     */
    data class CarType(val id: Int, val title: String, val carName: String, val carBrand: String, val carClass: String) {
        override fun toString(): String = if (title.isBlank()) "خودرو شماره $id" else title
    }

    data class ProfileBundle(val driver: DriverProfile, val carTypes: List<CarType>)

    /**
     * driverId 0, active and verified false and an empty authToken are the defaults verifyLoginOtp
     * uses when the reply leaves those keys out.
     */
    data class LoginVerifyResult(
        val mobile: String,
        val driverId: Int,
        val active: Boolean,
        val verified: Boolean,
        val isAdmin: Boolean,
        val authToken: String
    )

    /**
     * A null image array makes saveProfile send no part at all for that photo. As a data class
     * with ByteArray fields, its generated equals compares those arrays by reference, not by
     * content.
     */
    data class SaveProfileRequest(
        val mobile: String,
        val fullName: String,
        val nationalCode: String,
        val address: String,
        val carTypeId: Int,
        val carBrand: String,
        val carModel: String,
        val selfieWithCarImageBytes: ByteArray?,
        val vehicleCardImageBytes: ByteArray?,
        val nationalCardImageBytes: ByteArray?,
        val insuranceImageBytes: ByteArray?,
        val licenseImageBytes: ByteArray?
    )

    /**
     * Returns the server's message, or a fixed fallback text. A reply without ok=true throws with
     * message, else error, else a fixed text.
     */
    fun sendLoginOtp(mobile: String): String {
        val params = mapOf(
            "appKey" to "YOUR_DRIVER_APP_KEY",
            "mobile" to mobile,
            "platform" to "android",
            "versionCode" to BuildConfig.VERSION_CODE.toString(),
            "versionName" to BuildConfig.VERSION_NAME
        )
        val text = postForm("$baseUrl/api/driver_app_login_send.aspx", params)
        val json = parseJson(text)
        if (!json.optBoolean("ok", false)) throw IllegalStateException(json.optString("message", json.optString("error", "کد ورود ارسال نشد")))
        return json.optString("message", "کد ورود ارسال شد.")
    }

    /**
     * Sends the mobile and the code the user typed as a form; the result is only returned, not
     * stored anywhere by this method.
     */
    fun verifyLoginOtp(mobile: String, code: String): LoginVerifyResult {
        val params = mapOf(
            "appKey" to "YOUR_DRIVER_APP_KEY",
            "mobile" to mobile,
            "code" to code,
            "platform" to "android",
            "versionCode" to BuildConfig.VERSION_CODE.toString(),
            "versionName" to BuildConfig.VERSION_NAME
        )
        val text = postForm("$baseUrl/api/driver_app_login_verify.aspx", params)
        val json = parseJson(text)
        if (!json.optBoolean("ok", false)) throw IllegalStateException(json.optString("message", json.optString("error", "کد تأیید معتبر نیست")))
        // The driver object is optional. Example: a reply with ok true, a top-level mobile M and
        // no driver object yields mobile M, driverId 0, active and verified false. With no mobile
        // anywhere, the argument is used.
        val driver = json.optJSONObject("driver")
        return LoginVerifyResult(
            mobile = driver?.optString("mobile", json.optString("mobile", mobile)) ?: json.optString("mobile", mobile),
            driverId = driver?.optInt("id", 0) ?: 0,
            active = driver?.optBoolean("active", false) ?: false,
            verified = driver?.optBoolean("verified", false) ?: false,
            isAdmin = json.optBoolean("isAdmin", false),
            authToken = json.optString("authToken", "")
        )
    }

    /**
     * Takes mobile as an argument, unlike authorizedPost, which reads it from preferences, but
     * still sends the stored token. A reply with ok true but no driver object throws JSONException
     * from getJSONObject, while carTypes may be absent and then gives an empty list.
     */
    fun fetchProfile(context: Context, mobile: String): ProfileBundle {
        val params = mapOf("appKey" to "YOUR_DRIVER_APP_KEY", "mobile" to mobile, "authToken" to storedAuthToken(context))
        val text = postForm("$baseUrl/api/driver_profile_get.aspx", params)
        val json = parseJson(text)
        if (!json.optBoolean("ok", false)) throw IllegalStateException(json.optString("message", json.optString("error", "خطا در دریافت مشخصات")))
        val d = json.getJSONObject("driver")
        // driverCarBrand and driverCarModel fall back to the catalogue carBrand and carName, and
        // the selfie URL falls back to profileImageUrl, so replies that lack the newer keys still
        // fill these fields.
        val driver = DriverProfile(
            id = d.optInt("id", 0),
            fullName = d.optString("fullName", ""),
            mobile = d.optString("mobile", mobile),
            nationalCode = d.optString("nationalCode", ""),
            address = d.optString("address", ""),
            carTypeId = d.optInt("carTypeId", 0),
            carName = d.optString("carName", ""),
            carBrand = d.optString("carBrand", ""),
            carClass = d.optString("carClass", ""),
            driverCarBrand = d.optString("driverCarBrand", d.optString("carBrand", "")),
            driverCarModel = d.optString("driverCarModel", d.optString("carName", "")),
            active = d.optBoolean("active", false),
            verified = d.optBoolean("verified", false),
            rejectReason = d.optString("rejectReason", ""),
            selfieWithCarImageUrl = d.optString("selfieWithCarImageUrl", d.optString("profileImageUrl", "")),
            vehicleCardImageUrl = d.optString("vehicleCardImageUrl", ""),
            nationalCardImageUrl = d.optString("nationalCardImageUrl", ""),
            insuranceImageUrl = d.optString("insuranceImageUrl", ""),
            licenseImageUrl = d.optString("licenseImageUrl", "")
        )
        val carTypes = mutableListOf<CarType>()
        val arr = json.optJSONArray("carTypes")
        if (arr != null) {
            // A non-object element makes getJSONObject throw JSONException, which reaches the
            // caller unwrapped.
            for (i in 0 until arr.length()) {
                val item = arr.getJSONObject(i)
                carTypes.add(CarType(item.optInt("id", 0), item.optString("title", ""), item.optString("carName", ""), item.optString("carBrand", ""), item.optString("carClass", "")))
            }
        }
        return ProfileBundle(driver, carTypes)
    }

    /**
     * Builds the multipart/form-data body by hand, so the part layout written below must match the
     * boundary set in the Content-Type header.
     */
    fun saveProfile(context: Context, request: SaveProfileRequest): String {
        // The boundary includes the current time, so each call uses a different one.
        val boundary = "----RideDriver" + System.currentTimeMillis()
        val url = URL("$baseUrl/api/driver_profile_save.aspx")
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.connectTimeout = 20000
        // The 45 s read timeout is longer than the 30 s that postForm and postJson use.
        conn.readTimeout = 45000
        conn.doInput = true
        conn.doOutput = true
        conn.useCaches = false
        conn.setRequestProperty("Accept", "application/json")
        conn.setRequestProperty("User-Agent", "RideDriverAlert/${BuildConfig.VERSION_NAME} Android")
        conn.setRequestProperty("Connection", "close")
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")

        // Part order follows the order of these calls. The use block closes the output stream
        // before readResponse asks for the response code.
        DataOutputStream(BufferedOutputStream(conn.outputStream)).use { out ->
            writeField(out, boundary, "appKey", "YOUR_DRIVER_APP_KEY")
            writeField(out, boundary, "mobile", request.mobile)
            writeField(out, boundary, "authToken", storedAuthToken(context))
            writeField(out, boundary, "fullName", request.fullName)
            writeField(out, boundary, "nationalCode", request.nationalCode)
            writeField(out, boundary, "address", request.address)
            writeField(out, boundary, "carTypeId", request.carTypeId.toString())
            writeField(out, boundary, "carBrand", request.carBrand)
            writeField(out, boundary, "carModel", request.carModel)
            // Each photo file name carries its own clock reading. The part names here are the
            // field names the server receives, distinct from the request's property names.
            request.selfieWithCarImageBytes?.let { writeFile(out, boundary, "selfieWithCarPhoto", "selfie_${System.currentTimeMillis()}.jpg", "image/jpeg", it) }
            request.vehicleCardImageBytes?.let { writeFile(out, boundary, "vehicleCardPhoto", "vehicle_card_${System.currentTimeMillis()}.jpg", "image/jpeg", it) }
            request.nationalCardImageBytes?.let { writeFile(out, boundary, "nationalCardPhoto", "national_card_${System.currentTimeMillis()}.jpg", "image/jpeg", it) }
            request.insuranceImageBytes?.let { writeFile(out, boundary, "insurancePhoto", "insurance_${System.currentTimeMillis()}.jpg", "image/jpeg", it) }
            request.licenseImageBytes?.let { writeFile(out, boundary, "licensePhoto", "license_${System.currentTimeMillis()}.jpg", "image/jpeg", it) }
            // The closing delimiter ends the multipart body; without the trailing "--" the body
            // does not end as the multipart format requires.
            out.writeBytes("--$boundary--\r\n")
            out.flush()
        }

        val text = readResponse(conn)
        val json = parseJson(text)
        if (!json.optBoolean("ok", false)) throw IllegalStateException(json.optString("message", json.optString("error", "ذخیره مشخصات انجام نشد")))
        return json.optString("message", "مشخصات ذخیره شد")
    }

    /**
     * authorizedPost has already checked ok, so the caller receives the full reply object.
     */
    fun fetchNativeDashboard(context: Context): JSONObject = authorizedPost(context, "$baseUrl/api/driver_app_dashboard.aspx", JSONObject())

    fun fetchPendingOffer(context: Context): JSONObject = authorizedPost(context, "$baseUrl/api/driver_app_pending_offer.aspx", JSONObject())

    /**
     * The trip id is sent under the key reserve_id, not tripId as in tripAction.
     */
    fun respondOffer(context: Context, tripId: Int, decision: String): String {
        val body = JSONObject().put("reserve_id", tripId).put("decision", decision)
        val json = authorizedPost(context, "$baseUrl/api/driver_app_offer_response.aspx", body)
        if (!json.optBoolean("ok", false)) throw IllegalStateException(json.optString("message", "پاسخ سفر ثبت نشد"))
        // Matches status, or message when status is absent. Example: ok true with status "taken"
        // returns that case's fixed text, while ok true with message "done" and no status falls to
        // else and returns "done".
        return when (json.optString("status", json.optString("message", ""))) {
            "accepted" -> "سفر پذیرفته شد."
            "rejected" -> "سفر رد شد."
            "taken" -> "این سفر قبلاً توسط راننده دیگری گرفته شده است."
            else -> json.optString("message", "عملیات ثبت شد.")
        }
    }

    /**
     * reason is added to the body only when it is not blank, so an empty or whitespace reason
     * sends no reason key.
     */
    fun tripAction(context: Context, tripId: Int, action: String, reason: String = ""): String {
        val body = JSONObject().put("tripId", tripId).put("action", action)
        if (reason.isNotBlank()) body.put("reason", reason)
        val json = authorizedPost(context, "$baseUrl/api/driver_app_action.aspx", body)
        if (!json.optBoolean("ok", false)) throw IllegalStateException(json.optString("message", "عملیات سفر انجام نشد"))
        return json.optString("message", "عملیات ثبت شد.")
    }

    /**
     * The payload is copied through its text form, so the caller's object stays unchanged. The
     * common keys are put after the copy and overwrite any same-named keys the payload carried.
     * versionCode goes out as a JSON number here, while the form calls send it as a string.
     */
    private fun authorizedPost(context: Context, url: String, payload: JSONObject): JSONObject {
        val prefs = context.getSharedPreferences("driver", Context.MODE_PRIVATE)
        val mobile = prefs.getString("driver_mobile", "") ?: ""
        val token = storedAuthToken(context)
        val body = JSONObject(payload.toString())
            .put("appKey", "YOUR_DRIVER_APP_KEY")
            .put("mobile", mobile)
            .put("authToken", token)
            .put("platform", "android")
            .put("versionCode", BuildConfig.VERSION_CODE)
            .put("versionName", BuildConfig.VERSION_NAME)
        val response = postJson(url, body)
        if (!response.optBoolean("ok", false)) throw IllegalStateException(response.optString("message", response.optString("error", "خطای ارتباط با سرور")))
        return response
    }

    /** The auth token that the login stored, which the profile calls send like the signed ones. */
    private fun storedAuthToken(context: Context): String =
        context.getSharedPreferences("driver", Context.MODE_PRIVATE).getString("driver_auth_token", "") ?: ""

    /**
     * Plain GET without appKey or token; any status outside 200..299 throws before the body is
     * read, and the whole body is held in memory.
     */
    fun downloadBytes(url: String): ByteArray {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        conn.connectTimeout = 15000
        conn.readTimeout = 25000
        conn.doInput = true
        conn.setRequestProperty("Accept", "image/*")
        conn.setRequestProperty("User-Agent", "RideDriverAlert/${BuildConfig.VERSION_NAME} Android")
        conn.setRequestProperty("Connection", "close")
        val code = conn.responseCode
        if (code !in 200..299) throw IllegalStateException("خطا در دریافت تصویر: HTTP $code")
        return BufferedInputStream(conn.inputStream).use { input ->
            val out = ByteArrayOutputStream()
            val buffer = ByteArray(8192)
            while (true) {
                val read = input.read(buffer)
                // read returns -1 at end of stream, which ends the loop.
                if (read <= 0) break
                out.write(buffer, 0, read)
            }
            out.toByteArray()
        }
    }


    /**
     * Encodes keys and values with URLEncoder in the map's order; mapOf keeps insertion order.
     * Example: "a b" becomes "a+b", and a Persian name becomes UTF-8 percent escapes.
     */
    private fun postForm(url: String, params: Map<String, String>): String {
        val body = params.entries.joinToString("&") { (k, v) ->
            URLEncoder.encode(k, "UTF-8") + "=" + URLEncoder.encode(v, "UTF-8")
        }
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 20000
            readTimeout = 30000
            doInput = true
            doOutput = true
            useCaches = false
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
            setRequestProperty("User-Agent", "RideDriverAlert/${BuildConfig.VERSION_NAME} Android")
            setRequestProperty("Connection", "close")
            setRequestProperty("Cache-Control", "no-cache")
        }
        // Writing and closing the body comes before readResponse, which triggers reading the
        // status line.
        conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
        return readResponse(conn)
    }

    /**
     * Sends the object's text as UTF-8 and parses the reply. A non-2xx reply that is still JSON is
     * returned, leaving the ok check to authorizedPost.
     */
    private fun postJson(url: String, requestBody: JSONObject): JSONObject {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 20000
            readTimeout = 30000
            doInput = true
            doOutput = true
            useCaches = false
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("User-Agent", "RideDriverAlert/${BuildConfig.VERSION_NAME} Android")
            setRequestProperty("Connection", "close")
            setRequestProperty("Cache-Control", "no-cache")
        }
        conn.outputStream.use { it.write(requestBody.toString().toByteArray(Charsets.UTF_8)) }
        return parseJson(readResponse(conn))
    }

    /**
     * For status outside 200..299 it reads errorStream, and uses inputStream only when errorStream
     * is null. The whole body is buffered before any check.
     */
    private fun readResponse(conn: HttpURLConnection): String {
        val code = conn.responseCode
        val stream: InputStream = if (code in 200..299) conn.inputStream else (conn.errorStream ?: conn.inputStream)
        val out = ByteArrayOutputStream()
        stream.use { input ->
            val buffer = ByteArray(8192)
            while (true) {
                val read = input.read(buffer)
                if (read <= 0) break
                out.write(buffer, 0, read)
            }
        }
        val text = out.toString("UTF-8").trim()
        // A body starting with "<" is taken as an HTML page and throws, with the text cut down by
        // shortText.
        if (text.startsWith("<", ignoreCase = true)) {
            throw IllegalStateException("پاسخ API به\u200cجای JSON، HTML است. احتمالاً صفحه خطا/لاگین سرور برگشته: ${shortText(text)}")
        }
        // A non-2xx body starting with "{" is returned so the caller can read its message.
        // Example: HTTP 400 with ok false and message x makes the caller throw with x, while HTTP
        // 500 with plain text throws here with the code and that text.
        if (code !in 200..299 && !text.startsWith("{")) {
            throw IllegalStateException(buildApiMessage(code, text))
        }
        return text
    }

    /**
     * Any parse failure, including an empty string, becomes IllegalStateException with the
     * shortened text, so callers see one exception type.
     */
    private fun parseJson(text: String): JSONObject {
        return try {
            JSONObject(text)
        } catch (_: Exception) {
            throw IllegalStateException("پاسخ API قابل خواندن نیست: ${shortText(text)}")
        }
    }

    private fun buildApiMessage(code: Int, text: String): String {
        // An empty or whitespace body gives a message with only the HTTP code.
        if (text.isBlank()) return "خطای API: HTTP $code"
        return "خطای API: HTTP $code - ${shortText(text)}"
    }

    /**
     * Turns each CR and LF into a space and keeps at most the first 500 characters, so error
     * messages stay on one line.
     */
    private fun shortText(text: String): String = text.replace("\r", " ").replace("\n", " ").take(500)

    /**
     * writeBytes keeps only the low byte of each char, so boundary and name must be ASCII. The
     * value is written as UTF-8 bytes so non-ASCII text arrives intact.
     */
    private fun writeField(out: DataOutputStream, boundary: String, name: String, value: String) {
        out.writeBytes("--$boundary\r\n")
        out.writeBytes("Content-Disposition: form-data; name=\"$name\"\r\n")
        out.writeBytes("Content-Type: text/plain; charset=UTF-8\r\n\r\n")
        out.write(value.toByteArray(Charsets.UTF_8))
        out.writeBytes("\r\n")
    }

    /**
     * The image bytes are written as they are, between the part headers and the trailing CRLF that
     * comes before the next boundary.
     */
    private fun writeFile(out: DataOutputStream, boundary: String, name: String, fileName: String, mime: String, bytes: ByteArray) {
        out.writeBytes("--$boundary\r\n")
        out.writeBytes("Content-Disposition: form-data; name=\"$name\"; filename=\"$fileName\"\r\n")
        out.writeBytes("Content-Type: $mime\r\n")
        out.writeBytes("Content-Transfer-Encoding: binary\r\n\r\n")
        out.write(bytes)
        out.writeBytes("\r\n")
    }
}
