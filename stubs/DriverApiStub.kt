/*
 * Stand-in for the driver API server (an ASP.NET site that cannot be had here): a small HTTP server
 * on loopback that answers the *.aspx calls of DriverNativeApi from the state it holds. Car types,
 * drivers and trips offered to drivers come from a data file (stubs/driver-api-data.json, or a
 * test's own); login codes are "sent" by printing them, as the SMS gateway's stand-in.
 * Run alone: DriverApiStub.kt's main, with a port (see README.md).
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.UUID
import org.apache.commons.fileupload.MultipartStream
import org.json.JSONArray
import org.json.JSONObject

class DriverApiStub(data: String, port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val seed = JSONObject(data)
    val carTypes: JSONArray = seed.getJSONArray("carTypes")
    val drivers = jsonList(seed.getJSONArray("drivers"))
    val trips = jsonList(seed.optJSONArray("trips") ?: JSONArray())
    /** The last login code made for each mobile, as the SMS gateway would have sent it. */
    val sentCodes = mutableMapOf<String, String>()
    private val tokens = mutableMapOf<String, String>()
    /** Uploaded documents by path under /files/. */
    val files = mutableMapOf<String, ByteArray>()
    private val random = SecureRandom()

    val url: String get() = "http://${server.address.address.hostAddress}:${server.address.port}"

    init {
        drivers.forEachIndexed { i, d -> d.put("id", i + 1) }
        server.createContext("/") { ex -> synchronized(this) { handle(ex) } }
    }

    fun start(): DriverApiStub = apply { server.start() }

    fun stop() = server.stop(0)

    fun driver(mobile: String): JSONObject? = drivers.firstOrNull { it.optString("mobile") == mobile }

    fun trip(id: Int): JSONObject? = trips.firstOrNull { it.optInt("id") == id }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        if (path.startsWith("/files/")) {
            val bytes = files[path.removePrefix("/files/")]
            return if (bytes == null) reply(ex, 404, "text/plain", "File not found".toByteArray()) else reply(ex, 200, "image/jpeg", bytes)
        }
        val name = path.removePrefix("/api/")
        if (!path.startsWith("/api/") || name !in endpoints) {
            return reply(ex, 404, "text/html", "<!DOCTYPE html><html><body><h2>404 - File or directory not found.</h2></body></html>".toByteArray())
        }
        val body = ex.requestBody.readBytes()
        val type = ex.requestHeaders.getFirst("Content-Type").orEmpty()
        val uploads = mutableMapOf<String, ByteArray>()
        val req = when {
            type.startsWith("application/json") -> JSONObject(String(body, Charsets.UTF_8))
            type.startsWith("multipart/form-data") -> parseMultipart(body, type.substringAfter("boundary="), uploads)
            else -> parseForm(String(body, Charsets.UTF_8))
        }
        val json = if (req.optString("appKey") != APP_KEY) fail("کلید اپ معتبر نیست.") else try {
            answer(name, req, uploads)
        } catch (e: IllegalArgumentException) {
            fail(e.message ?: "درخواست نامعتبر است.")
        }
        reply(ex, 200, "application/json; charset=utf-8", json.toString().toByteArray(Charsets.UTF_8))
    }

    private fun answer(name: String, req: JSONObject, uploads: Map<String, ByteArray>): JSONObject {
        val mobile = req.optString("mobile")
        if (name != "driver_app_login_send.aspx" && name != "driver_app_login_verify.aspx") {
            val token = tokens[mobile]
            require(token != null && token == req.optString("authToken")) { "نشست راننده معتبر نیست. دوباره وارد شوید." }
        }
        return when (name) {
            "driver_app_login_send.aspx" -> {
                require(mobile.isNotBlank()) { "شماره موبایل لازم است." }
                val code = (10000 + random.nextInt(90000)).toString()
                sentCodes[mobile] = code
                println("SMS to $mobile: login code $code")
                ok("کد ورود به $mobile ارسال شد.")
            }
            "driver_app_login_verify.aspx" -> {
                require(sentCodes[mobile] == req.optString("code")) { "کد تأیید اشتباه است." }
                sentCodes.remove(mobile)
                val d = driver(mobile) ?: JSONObject().put("id", drivers.size + 1).put("mobile", mobile)
                    .put("active", false).put("verified", false).also { drivers.add(it) }
                val token = UUID.randomUUID().toString().replace("-", "")
                tokens[mobile] = token
                ok("ورود انجام شد.").put("isAdmin", false).put("authToken", token).put("driver", JSONObject()
                    .put("id", d.getInt("id")).put("mobile", mobile)
                    .put("active", d.optBoolean("active")).put("verified", d.optBoolean("verified")))
            }
            "driver_profile_get.aspx" -> {
                val d = requireNotNull(driver(mobile)) { "راننده‌ای با این موبایل پیدا نشد." }
                val car = carType(d.optInt("carTypeId"))
                val out = JSONObject(d.toString())
                    .put("carName", car?.optString("carName").orEmpty())
                    .put("carBrand", car?.optString("carBrand").orEmpty())
                    .put("carClass", car?.optString("carClass").orEmpty())
                for (doc in DOCUMENTS) {
                    val key = "${d.getInt("id")}/$doc.jpg"
                    out.put(doc.removeSuffix("Photo") + "ImageUrl", if (key in files) "$url/files/$key" else "")
                }
                ok("").put("driver", out).put("carTypes", carTypes)
            }
            "driver_profile_save.aspx" -> {
                val d = requireNotNull(driver(mobile)) { "راننده‌ای با این موبایل پیدا نشد." }
                require(req.optString("fullName").isNotBlank()) { "نام و نام خانوادگی لازم است." }
                val carTypeId = req.optString("carTypeId").toIntOrNull() ?: 0
                requireNotNull(carType(carTypeId)) { "نوع خودرو معتبر نیست." }
                d.put("fullName", req.optString("fullName")).put("nationalCode", req.optString("nationalCode"))
                    .put("address", req.optString("address")).put("carTypeId", carTypeId)
                    .put("driverCarBrand", req.optString("carBrand")).put("driverCarModel", req.optString("carModel"))
                    .put("verified", false).put("rejectReason", "")
                for ((doc, bytes) in uploads) if (doc in DOCUMENTS) files["${d.getInt("id")}/$doc.jpg"] = bytes
                ok("مشخصات ذخیره شد و در انتظار بررسی ادمین است.")
            }
            "driver_app_dashboard.aspx" -> {
                val d = driver(mobile)!!
                val mine = trips.filter { it.optString("driver") == mobile }
                val status = when {
                    d.optBoolean("active") && d.optBoolean("verified") -> "Approved"
                    d.optString("rejectReason").isNotBlank() -> "Rejected"
                    else -> "Pending"
                }
                val out = ok("").put("driver", JSONObject().put("fullName", d.optString("fullName")).put("mobile", mobile).put("verifyStatus", status))
                    .put("stats", JSONObject()
                        .put("current", mine.count { it.optString("status") in RUNNING })
                        .put("completed", mine.count { it.optString("status") == "Completed" })
                        .put("cancelled", mine.count { it.optString("status") == "Cancelled" }))
                mine.firstOrNull { it.optString("status") in RUNNING }?.let { out.put("currentTrip", tripJson(it)) }
                out
            }
            "driver_app_pending_offer.aspx" -> {
                val offer = trips.firstOrNull { it.optString("status") == "Offered" && offeredTo(it, mobile) }
                val assigned = trips.firstOrNull { it.optString("driver") == mobile && it.optString("status") == "AcceptedByDriver" }
                when {
                    offer != null -> merge(ok("").put("type", "trip_offer"), tripJson(offer).apply { remove("status") })
                    assigned != null -> merge(ok("").put("type", "trip_assigned"), tripJson(assigned))
                    else -> ok("").put("type", "none")
                }
            }
            "driver_app_offer_response.aspx" -> {
                val t = trip(req.optInt("reserve_id"))
                require(t != null && offeredTo(t, mobile)) { "این پیشنهاد سفر برای شما نیست." }
                val decision = req.optString("decision")
                require(decision == "accept" || decision == "reject") { "پاسخ نامعتبر است." }
                when {
                    t.optString("status") != "Offered" -> ok("").put("status", "taken")
                    decision == "accept" -> ok("").put("status", "accepted").also { t.put("driver", mobile).put("status", "AcceptedByDriver") }
                    else -> ok("").put("status", "rejected").also { t.getJSONArray("offeredTo").let { a -> a.remove((0 until a.length()).first { a.getString(it) == mobile }) } }
                }
            }
            "driver_app_action.aspx" -> {
                val t = trip(req.optInt("tripId"))
                require(t != null && t.optString("driver") == mobile) { "سفر پیدا نشد." }
                val from = t.optString("status")
                val step = ACTIONS[req.optString("action")]
                require(step != null && step.first == from) { "این عملیات در وضعیت $from مجاز نیست." }
                t.put("status", step.second).put("reason", req.optString("reason"))
                ok(step.third)
            }
            else -> throw IllegalArgumentException("درخواست نامعتبر است.")
        }
    }

    private fun carType(id: Int): JSONObject? = jsonList(carTypes).firstOrNull { it.optInt("id") == id }

    private fun offeredTo(trip: JSONObject, mobile: String): Boolean {
        val to = trip.optJSONArray("offeredTo") ?: return false
        return (0 until to.length()).any { to.getString(it) == mobile }
    }

    private fun tripJson(t: JSONObject) = JSONObject().apply {
        for (key in listOf("id", "fromCity", "toCity", "passenger", "tripDate", "tripTime", "carName", "priceText", "status")) put(key, t.opt(key))
    }

    private fun merge(into: JSONObject, from: JSONObject) = into.apply { from.keys().forEach { put(it, from.get(it)) } }

    private fun ok(message: String) = JSONObject().put("ok", true).put("message", message)

    private fun fail(message: String) = JSONObject().put("ok", false).put("message", message)

    private fun reply(ex: HttpExchange, code: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun parseForm(body: String) = JSONObject().apply {
        body.split("&").filter { it.isNotEmpty() }.forEach {
            put(URLDecoder.decode(it.substringBefore("="), "UTF-8"), URLDecoder.decode(it.substringAfter("=", ""), "UTF-8"))
        }
    }

    private fun parseMultipart(body: ByteArray, boundary: String, uploads: MutableMap<String, ByteArray>) = JSONObject().apply {
        val stream = MultipartStream(body.inputStream(), boundary.toByteArray(), 8192, null)
        var more = stream.skipPreamble()
        while (more) {
            val headers = stream.readHeaders()
            val name = Regex("name=\"([^\"]*)\"").find(headers)?.groupValues?.get(1).orEmpty()
            val data = ByteArrayOutputStream().also { stream.readBodyData(it) }.toByteArray()
            if ("filename=" in headers) uploads[name] = data else put(name, String(data, Charsets.UTF_8))
            more = stream.readBoundary()
        }
    }

    companion object {
        const val APP_KEY = "YOUR_DRIVER_APP_KEY"
        val DOCUMENTS = listOf("selfieWithCarPhoto", "vehicleCardPhoto", "nationalCardPhoto", "insurancePhoto", "licensePhoto")
        private val RUNNING = setOf("AcceptedByDriver", "InProgress")
        /** Each trip action: the status it starts from, the status it leaves, and its message. */
        private val ACTIONS = mapOf(
            "cancel" to Triple("AcceptedByDriver", "Cancelled", "سفر لغو شد."),
            "start" to Triple("AcceptedByDriver", "InProgress", "سفر شروع شد."),
            "finish" to Triple("InProgress", "Completed", "سفر به پایان رسید.")
        )
        private val endpoints = setOf(
            "driver_app_login_send.aspx", "driver_app_login_verify.aspx", "driver_profile_get.aspx", "driver_profile_save.aspx",
            "driver_app_dashboard.aspx", "driver_app_pending_offer.aspx", "driver_app_offer_response.aspx", "driver_app_action.aspx"
        )

        fun fromFile(port: Int = 0) = DriverApiStub(File("stubs/driver-api-data.json").readText(), port)

        private fun jsonList(array: JSONArray) = (0 until array.length()).map { array.getJSONObject(it) }.toMutableList()
    }
}

fun main(args: Array<String>) {
    val stub = DriverApiStub.fromFile(args.firstOrNull()?.toInt() ?: 8080).start()
    println("Driver API stub on ${stub.url}")
}
