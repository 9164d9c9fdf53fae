/*
 * Points the client at stub paths outside /api/. Under /site the stub answers with its HTML 404
 * page, and under /files with a plain-text "File not found" 404. The test checks that each becomes
 * an IllegalStateException carrying the client's own message. The changed baseUrl is reset by the
 * next test's @Before.
 */
package com.ellebex.driveralert

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DriverNativeApiTest : StubTest() {
    @Test
    fun anAnswerThatIsHtmlOrNotJsonGivesTheClientsOwnMessage() {
        DriverNativeApi.baseUrl = "${stub.url}/site"
        val html = assertThrows(IllegalStateException::class.java) { DriverNativeApi.sendLoginOtp("09120000001") }
        assertTrue(html.message!!.startsWith("پاسخ API به\u200cجای JSON، HTML است."))
        DriverNativeApi.baseUrl = "${stub.url}/files"
        val text = assertThrows(IllegalStateException::class.java) { DriverNativeApi.fetchProfile(context, "09120000001") }
        assertEquals("خطای API: HTTP 404 - File not found", text.message)
    }
}
