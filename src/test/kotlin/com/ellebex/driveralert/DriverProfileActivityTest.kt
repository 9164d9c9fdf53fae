/*
 * Runs the profile screen against the stub in native graphics mode, so photos are really decoded
 * and their pixels can be compared. Most tests log in as a seeded driver and open the screen from
 * the launcher. profile waits until the car type spinner has entries and save is enabled, which
 * marks the load as done. A photo pick is imitated through Robolectric's record of started
 * activities: the button's GET_CONTENT request is answered with a file Uri or a cancel. Checks
 * read the views, the stub's drivers and files, and the "driver" preferences.
 */
package com.ellebex.driveralert

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DriverProfileActivityTest : StubTest() {
    private val approved = "09120000001"
    private val rejected = "09120000002"

    private fun profile(mobile: String): DriverProfileActivity {
        val screen = open(login(mobile), R.id.btnOpenProfile, DriverProfileActivity::class.java)
        waitFor { screen.findViewById<Spinner>(R.id.spnCarType).count > 0 && screen.findViewById<Button>(R.id.btnSaveProfile).isEnabled }
        return screen
    }

    private fun text(screen: Activity, id: Int) = screen.findViewById<TextView>(id).text.toString()

    /**
     * Encodes a 40×30 bitmap filled with one color at quality 90. PNG keeps the color exactly,
     * while JPEG encoding may shift it slightly.
     */
    private fun image(color: Int, format: Bitmap.CompressFormat): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(format, 90, it)
    }.toByteArray()

    /**
     * This is null while the ImageView has no BitmapDrawable, which lets waitFor poll until a
     * downloaded image appears.
     */
    private fun bitmap(screen: Activity, id: Int) = (screen.findViewById<ImageView>(id).drawable as? BitmapDrawable)?.bitmap

    /** Picks a photo through the system picker that the button opens; a null file cancels the pick. */
    private fun pick(screen: Activity, button: Int, photo: File?) {
        screen.findViewById<Button>(button).performClick()
        // The click must have started an activity for result. Taking it from the shadow removes
        // it, so each pick answers its own request.
        val request = shadowOf(screen).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, request.action)
        assertEquals("image/*", request.type)
        val result = photo?.let { Intent().setData(Uri.fromFile(it)) }
        shadowOf(screen).receiveResult(request, if (photo == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, result)
    }

    @Test
    fun withoutStoredMobileTheScreenSaysSo() {
        // Built without the launcher's intent, so there is no mobile extra and the screen shows
        // its missing-mobile message.
        val screen = Robolectric.buildActivity(DriverProfileActivity::class.java).setup().get()
        assertEquals("شماره موبایل راننده در اپ پیدا نشد. یک‌بار از صفحه ورود اپ وارد شوید.", text(screen, R.id.txtStatus))
    }

    @Test
    fun viewFillsTheProfileCachesTheStatusAndDownloadsTheDocuments() {
        val license = image(Color.BLUE, Bitmap.CompressFormat.JPEG)
        // Stored under id 1, the approved driver's id, so the profile answer carries a license
        // image URL pointing back at the stub's /files path.
        stub.files["1/licensePhoto.jpg"] = license
        val screen = profile(approved)
        assertEquals("علی رضایی", text(screen, R.id.txtFullName))
        assertEquals(approved, text(screen, R.id.txtMobile))
        assertFalse(screen.findViewById<EditText>(R.id.txtMobile).isEnabled)
        assertEquals("0012345678", text(screen, R.id.txtNationalCode))
        assertEquals("پژو", text(screen, R.id.txtCarBrand))
        assertEquals("405", text(screen, R.id.txtCarModel))
        assertEquals("تهران، خیابان آزادی", text(screen, R.id.txtAddress))
        val spinner = screen.findViewById<Spinner>(R.id.spnCarType)
        assertEquals(4, spinner.count)
        // A count of 4 is the placeholder at position 0 plus the stub's car types. Position 1 is
        // the driver's stored type.
        assertEquals(1, spinner.selectedItemPosition)
        assertEquals("کلاس خودرو: اکو | پژو 405", text(screen, R.id.txtSelectedClass))
        assertEquals("وضعیت بررسی: تایید شده و فعال در چرخه دریافت سفر", text(screen, R.id.txtReviewStatus))
        assertTrue(prefs.getBoolean("driver_verified", false))
        waitFor { bitmap(screen, R.id.imgLicense) != null }
        // The expected pixel comes from the decoded JPEG rather than Color.BLUE because JPEG may
        // change the exact value.
        assertEquals(BitmapFactory.decodeByteArray(license, 0, license.size).getPixel(5, 5), bitmap(screen, R.id.imgLicense)!!.getPixel(5, 5))
    }

    @Test
    fun choosingACarTypeShowsItsClassBrandAndModel() {
        val screen = profile(approved)
        val spinner = screen.findViewById<Spinner>(R.id.spnCarType)
        spinner.setSelection(3)
        waitFor { text(screen, R.id.txtSelectedClass) == "کلاس خودرو: VIP | هیوندای سوناتا" }
        // Selecting position 0, the placeholder, turns the class label into a dash.
        spinner.setSelection(0)
        waitFor { text(screen, R.id.txtSelectedClass) == "کلاس خودرو: —" }
    }

    @Test
    fun pickedPhotoShowsAndACancelledPickKeepsIt() {
        val screen = profile(approved)
        val photo = File.createTempFile("selfie", ".png").apply { writeBytes(image(Color.RED, Bitmap.CompressFormat.PNG)) }
        pick(screen, R.id.btnPickSelfieWithCar, photo)
        val shown = bitmap(screen, R.id.imgSelfieWithCar)!!
        assertEquals(Color.RED, shown.getPixel(5, 5))
        pick(screen, R.id.btnPickSelfieWithCar, null)
        // assertSame proves that the cancelled pick kept the very same Bitmap instead of clearing
        // or replacing it.
        assertSame(shown, bitmap(screen, R.id.imgSelfieWithCar))
    }

    @Test
    fun saveUploadsFieldsAndPhotosAndReloadsWhatTheServerKept() {
        val screen = profile(rejected)
        // The rejected driver's stored reason is shown after the status.
        assertEquals("وضعیت بررسی: رد شده | علت: تصویر کارت ملی خوانا نیست", text(screen, R.id.txtReviewStatus))
        pick(screen, R.id.btnPickNationalCard, File.createTempFile("card", ".png").apply { writeBytes(image(Color.GREEN, Bitmap.CompressFormat.PNG)) })
        val picked = bitmap(screen, R.id.imgNationalCard)
        screen.findViewById<EditText>(R.id.txtFullName).setText("مریم احمدی‌نژاد")
        screen.findViewById<Spinner>(R.id.spnCarType).setSelection(3)
        screen.findViewById<Button>(R.id.btnSaveProfile).performClick()
        waitFor { toast() == "مشخصات و مدارک ذخیره شد." }
        val kept = stub.driver(rejected)!!
        assertEquals("مریم احمدی‌نژاد", kept.getString("fullName"))
        assertEquals(3, kept.getInt("carTypeId"))
        val upload = stub.files["2/nationalCardPhoto.jpg"]!!
        // The PNG pick is re-encoded before upload: the stored bytes start with FF D8, the JPEG
        // start-of-image marker, and sit under driver id 2.
        assertEquals(listOf(0xFF, 0xD8), upload.take(2).map { it.toInt() and 0xFF })
        // Only the picked document is sent; the four unpicked documents leave no file in the stub.
        assertEquals(setOf("2/nationalCardPhoto.jpg"), stub.files.keys)
        assertEquals(rejected, prefs.getString("driver_mobile", ""))
        // The stub clears verified and the reject reason on save, so the reload shows pending. The
        // reload also swaps the picked bitmap for the one downloaded from /files.
        waitFor { text(screen, R.id.txtReviewStatus) == "وضعیت بررسی: در انتظار بررسی ادمین پس از تکمیل مدارک" && bitmap(screen, R.id.imgNationalCard) !== picked }
        assertEquals("مریم احمدی‌نژاد", text(screen, R.id.txtFullName))
        assertEquals(3, screen.findViewById<Spinner>(R.id.spnCarType).selectedItemPosition)
        assertNotSame(picked, bitmap(screen, R.id.imgNationalCard))
    }

    @Test
    fun refusedSavesShowTheirMessageAndKeepTheForm() {
        val screen = profile(approved)
        val name = screen.findViewById<EditText>(R.id.txtFullName)
        name.setText("")
        screen.findViewById<EditText>(R.id.txtMobile).setText("0912 123")
        // The malformed mobile is reported first, although the name is also empty, and save stays
        // enabled afterwards.
        screen.findViewById<Button>(R.id.btnSaveProfile).performClick()
        waitFor { toast() == "شماره موبایل معتبر نیست." }
        assertTrue(screen.findViewById<Button>(R.id.btnSaveProfile).isEnabled)
        // With its spaces, this mobile passes the check, since the next refusal concerns the name.
        screen.findViewById<EditText>(R.id.txtMobile).setText("0912 000 0001")
        screen.findViewById<Button>(R.id.btnSaveProfile).performClick()
        waitFor { toast() == "نام و نام خانوادگی لازم است." }
        assertEquals("", name.text.toString())
        // The refused save left the stub's record untouched.
        assertEquals("علی رضایی", stub.driver(approved)!!.getString("fullName"))
        assertEquals("نام و نام خانوادگی لازم است.", text(screen, R.id.txtStatus))
    }

    @Test
    fun reviewStatusIsPendingForANewDriverAndAMissingCarTypeFallsBackToThePlaceholder() {
        // A driver with no active, verified or reject-reason fields, and a carTypeId that matches
        // no car type, added before login so that verify finds it.
        stub.drivers.add(org.json.JSONObject().put("id", 3).put("mobile", "09120000003").put("fullName", "رضا").put("carTypeId", 99))
        val screen = profile("09120000003")
        assertEquals("وضعیت بررسی: در انتظار بررسی ادمین پس از تکمیل مدارک", text(screen, R.id.txtReviewStatus))
        assertEquals(0, screen.findViewById<Spinner>(R.id.spnCarType).selectedItemPosition)
        assertEquals("کلاس خودرو: —", text(screen, R.id.txtSelectedClass))
    }

    @Test
    fun aServerErrorKeepsThePlaceholderAndShowsTheMessage() {
        val main = login("09129999999")
        // Verify has just created this driver in the stub. Removing it makes the profile fetch
        // fail with the stub's not-found message.
        stub.drivers.removeIf { it.getString("mobile") == "09129999999" }
        val screen = open(main, R.id.btnOpenProfile, DriverProfileActivity::class.java)
        waitFor { text(screen, R.id.txtStatus) == "راننده‌ای با این موبایل پیدا نشد." }
        // No car types arrived, so only the placeholder entry is left.
        assertEquals(1, screen.findViewById<Spinner>(R.id.spnCarType).count)
        assertEquals("راننده‌ای با این موبایل پیدا نشد.", toast())
    }
}
