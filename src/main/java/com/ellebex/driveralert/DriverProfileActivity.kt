/*
 * Shows and edits a driver's profile on one right-to-left screen. It takes the mobile number from
 * the intent extra or from the "driver" shared preferences, fetches the profile on a worker
 * thread, and fills the fields, the car-type spinner and the review status. It also caches the
 * driver's status and downloads any document images the server already holds. Five GetContent
 * launchers record picked photo URIs until save, which downscales them to JPEG bytes off the UI
 * thread, sends them with the form fields, and then reloads the profile. setLoading locks the save
 * and picker buttons while a load or save runs.
 */
package com.ellebex.driveralert

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import java.io.ByteArrayOutputStream

class DriverProfileActivity : ComponentActivity() {
    private lateinit var txtFullName: EditText
    private lateinit var txtMobile: EditText
    private lateinit var txtNationalCode: EditText
    private lateinit var txtCarBrand: EditText
    private lateinit var txtCarModel: EditText
    private lateinit var txtAddress: EditText
    private lateinit var spnCarType: Spinner
    private lateinit var txtSelectedClass: TextView
    private lateinit var txtReviewStatus: TextView
    private lateinit var txtStatus: TextView
    private lateinit var btnSave: Button

    private lateinit var imgSelfieWithCar: ImageView
    private lateinit var imgVehicleCard: ImageView
    private lateinit var imgNationalCard: ImageView
    private lateinit var imgInsurance: ImageView
    private lateinit var imgLicense: ImageView

    /**
     * Spinner backing list, index-aligned with spinner positions: index 0 is always a placeholder
     * with id 0, and any later entries have positive ids. bindCarTypes rebuilds it, while
     * updateSelectedCarClass and saveProfile read it by the spinner's selected position.
     */
    private val carTypes = mutableListOf<DriverNativeApi.CarType>()

    /**
     * Null means no new photo was picked for that document, and saveProfile then sends null bytes
     * for it. All five are reset to null after a successful save.
     */
    private var selectedSelfieWithCarUri: Uri? = null
    private var selectedVehicleCardUri: Uri? = null
    private var selectedNationalCardUri: Uri? = null
    private var selectedInsuranceUri: Uri? = null
    private var selectedLicenseUri: Uri? = null

    /**
     * The launchers are registered as property initializers, so registration happens during
     * construction, before the activity starts. A cancelled pick delivers null, which leaves the
     * earlier selection and preview untouched.
     */
    private val pickSelfieWithCar = registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        uri?.let { selectedSelfieWithCarUri = it; setImagePreview(it, imgSelfieWithCar) }
    }
    private val pickVehicleCard = registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        uri?.let { selectedVehicleCardUri = it; setImagePreview(it, imgVehicleCard) }
    }
    private val pickNationalCard = registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        uri?.let { selectedNationalCardUri = it; setImagePreview(it, imgNationalCard) }
    }
    private val pickInsurance = registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        uri?.let { selectedInsuranceUri = it; setImagePreview(it, imgInsurance) }
    }
    private val pickLicense = registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        uri?.let { selectedLicenseUri = it; setImagePreview(it, imgLicense) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Forces right-to-left layout for the whole window whatever the device locale.
        window.decorView.layoutDirection = View.LAYOUT_DIRECTION_RTL
        setContentView(R.layout.activity_driver_profile)
        ElleBexFont.apply(window.decorView)

        // Must precede bindClicks, which uses the lateinit btnSave and spnCarType. In the reverse
        // order those reads would throw UninitializedPropertyAccessException.
        bindViews()
        bindClicks()

        val mobileFromIntent = intent.getStringExtra("mobile").orEmpty()
        val mobileFromPrefs = getSharedPreferences("driver", MODE_PRIVATE).getString("driver_mobile", "").orEmpty()
        // A non-blank intent extra wins, and the stored number is used only when the extra is
        // blank. A known number is then locked in the disabled field, so saves go to the same
        // number the profile was loaded for.
        val mobile = mobileFromIntent.ifBlank { mobileFromPrefs }
        if (mobile.isNotBlank()) {
            txtMobile.setText(mobile)
            txtMobile.isEnabled = false
            loadProfile(mobile)
        } else {
            // Without a number, no load runs and the spinner never gets an adapter. Its selected
            // position is then -1, so saveProfile reads carTypes.getOrNull(-1) as null and sends
            // car type id 0.
            setLoading(false, "شماره موبایل راننده در اپ پیدا نشد. یک‌بار از صفحه ورود اپ وارد شوید.")
        }
    }

    private fun bindViews() {
        txtFullName = findViewById(R.id.txtFullName)
        txtMobile = findViewById(R.id.txtMobile)
        txtNationalCode = findViewById(R.id.txtNationalCode)
        txtCarBrand = findViewById(R.id.txtCarBrand)
        txtCarModel = findViewById(R.id.txtCarModel)
        txtAddress = findViewById(R.id.txtAddress)
        spnCarType = findViewById(R.id.spnCarType)
        txtSelectedClass = findViewById(R.id.txtSelectedClass)
        txtReviewStatus = findViewById(R.id.txtReviewStatus)
        txtStatus = findViewById(R.id.txtStatus)
        btnSave = findViewById(R.id.btnSaveProfile)
        imgSelfieWithCar = findViewById(R.id.imgSelfieWithCar)
        imgVehicleCard = findViewById(R.id.imgVehicleCard)
        imgNationalCard = findViewById(R.id.imgNationalCard)
        imgInsurance = findViewById(R.id.imgInsurance)
        imgLicense = findViewById(R.id.imgLicense)
    }

    private fun bindClicks() {
        findViewById<Button>(R.id.btnBackProfile).setOnClickListener { finish() }
        findViewById<Button>(R.id.btnPickSelfieWithCar).setOnClickListener { openImagePicker(pickSelfieWithCar) }
        findViewById<Button>(R.id.btnPickVehicleCard).setOnClickListener { openImagePicker(pickVehicleCard) }
        findViewById<Button>(R.id.btnPickNationalCard).setOnClickListener { openImagePicker(pickNationalCard) }
        findViewById<Button>(R.id.btnPickInsurance).setOnClickListener { openImagePicker(pickInsurance) }
        findViewById<Button>(R.id.btnPickLicense).setOnClickListener { openImagePicker(pickLicense) }
        btnSave.setOnClickListener { saveProfile() }

        spnCarType.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // A cleared selection also refreshes the label, which then falls back to the dash
            // text.
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) { updateSelectedCarClass() }
            override fun onNothingSelected(parent: AdapterView<*>?) { updateSelectedCarClass() }
        }
    }

    private fun openImagePicker(launcher: ActivityResultLauncher<String>) {
        try {
            launcher.launch("image/*")
        } catch (ex: Exception) {
            Toast.makeText(this, "امکان باز کردن انتخاب‌گر عکس وجود ندارد: ${ex.message}", Toast.LENGTH_LONG).show()
        }
    }

    private fun loadProfile(mobile: String) {
        setLoading(true, "در حال دریافت مشخصات راننده...")
        // The fetch runs on a plain thread, and every view update inside it is posted through
        // runOnUiThread.
        Thread {
            try {
                val profile = DriverNativeApi.fetchProfile(this, mobile)
                val d = profile.driver
                runOnUiThread {
                    txtFullName.setText(d.fullName)
                    // Blank server values fall back: the mobile falls back to the requested
                    // number, and the driver-specific brand and model fall back to the car type's
                    // brand and name.
                    txtMobile.setText(d.mobile.ifBlank { mobile })
                    txtNationalCode.setText(d.nationalCode)
                    txtCarBrand.setText(d.driverCarBrand.ifBlank { d.carBrand })
                    txtCarModel.setText(d.driverCarModel.ifBlank { d.carName })
                    txtAddress.setText(d.address)
                    bindCarTypes(profile.carTypes, d.carTypeId)
                    txtReviewStatus.text = buildReviewStatus(d)
                    cacheDriverStatus(d)
                    setLoading(false, "")
                }
                // These run on the worker thread right after the UI update is posted. Each call
                // starts its own thread, so up to five downloads run at once and may finish in any
                // order.
                loadImageIfAny(d.selfieWithCarImageUrl, imgSelfieWithCar)
                loadImageIfAny(d.vehicleCardImageUrl, imgVehicleCard)
                loadImageIfAny(d.nationalCardImageUrl, imgNationalCard)
                loadImageIfAny(d.insuranceImageUrl, imgInsurance)
                loadImageIfAny(d.licenseImageUrl, imgLicense)
            } catch (ex: Exception) {
                runOnUiThread {
                    // Even on failure the spinner gets an adapter holding only the placeholder.
                    // setLoading runs first so that the toast repeats the error now in txtStatus.
                    bindCarTypes(emptyList(), 0)
                    setLoading(false, ex.message ?: "خطا در دریافت مشخصات")
                    Toast.makeText(this, txtStatus.text, Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }

    /**
     * Items with id 0 or less are dropped, so id 0 means "none" only for the placeholder. For
     * example, ids [3, 0, 5] with selectedId 5 give [placeholder, 3, 5] and index 2. A selectedId
     * of 7 is not found, so indexOfFirst returns -1 and the placeholder (0) is selected.
     */
    private fun bindCarTypes(items: List<DriverNativeApi.CarType>, selectedId: Int) {
        carTypes.clear()
        carTypes.add(DriverNativeApi.CarType(0, "انتخاب کلاس / نوع خودرو", "", "", ""))
        carTypes.addAll(items.filter { it.id > 0 })
        // ArrayAdapter renders each CarType through its toString().
        val adapter = object : ArrayAdapter<DriverNativeApi.CarType>(this, android.R.layout.simple_spinner_item, carTypes) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = super.getView(position, convertView, parent)
                ElleBexFont.apply(view)
                (view as? TextView)?.textSize = 14f
                return view
            }
            override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = super.getDropDownView(position, convertView, parent)
                ElleBexFont.apply(view)
                (view as? TextView)?.textSize = 14f
                (view as? TextView)?.setPadding(18, 14, 18, 14)
                return view
            }
        }.apply { setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }
        spnCarType.adapter = adapter
        val selectedIndex = carTypes.indexOfFirst { it.id == selectedId }.takeIf { it >= 0 } ?: 0
        spnCarType.setSelection(selectedIndex)
        // Called directly because the selection listener fires only after layout, and not at all
        // when the position is unchanged.
        updateSelectedCarClass()
    }

    private fun updateSelectedCarClass() {
        // getOrNull covers position -1, which the spinner reports when it has nothing selected.
        val selected = carTypes.getOrNull(spnCarType.selectedItemPosition)
        val carClass = selected?.carClass.orEmpty()
        val brand = selected?.carBrand.orEmpty()
        val model = selected?.carName.orEmpty()
        // For example, class "B" with brand "X" and a blank model gives "B | X". A blank class
        // shows "—", and a blank brand and model together give the fallback text.
        txtSelectedClass.text = if (selected == null || selected.id == 0) {
            "کلاس خودرو: —"
        } else {
            "کلاس خودرو: ${if (carClass.isBlank()) "—" else carClass} | ${listOf(brand, model).filter { it.isNotBlank() }.joinToString(" ").ifBlank { "نوع خودرو انتخاب شد" }}"
        }
    }

    private fun saveProfile() {
        // Non-digits are stripped before checking. "0912 345 6789" becomes "09123456789", which
        // has 11 digits and starts with 09, so it passes.
        val mobile = txtMobile.text.toString().trim().filter { it.isDigit() }
        if (!mobile.startsWith("09") || mobile.length != 11) {
            Toast.makeText(this, "شماره موبایل معتبر نیست.", Toast.LENGTH_LONG).show()
            return
        }
        // The spinner position and the fields are read on the UI thread before the worker starts. An
        // unselected or placeholder entry sends id 0.
        val carTypeId = carTypes.getOrNull(spnCarType.selectedItemPosition)?.id ?: 0
        val fullName = txtFullName.text.toString().trim()
        val nationalCode = txtNationalCode.text.toString().trim()
        val carBrand = txtCarBrand.text.toString().trim()
        val carModel = txtCarModel.text.toString().trim()
        val address = txtAddress.text.toString().trim()
        setLoading(true, "در حال ذخیره مشخصات و مدارک...")
        // Decoding and compressing the photos happens here off the UI thread. A failure reading
        // any one image throws into the catch below, and nothing is sent.
        Thread {
            try {
                val req = DriverNativeApi.SaveProfileRequest(
                    mobile = mobile,
                    fullName = fullName,
                    nationalCode = nationalCode,
                    address = address,
                    carTypeId = carTypeId,
                    carBrand = carBrand,
                    carModel = carModel,
                    selfieWithCarImageBytes = selectedSelfieWithCarUri?.let { readBytes(it) },
                    vehicleCardImageBytes = selectedVehicleCardUri?.let { readBytes(it) },
                    nationalCardImageBytes = selectedNationalCardUri?.let { readBytes(it) },
                    insuranceImageBytes = selectedInsuranceUri?.let { readBytes(it) },
                    licenseImageBytes = selectedLicenseUri?.let { readBytes(it) }
                )
                val msg = DriverNativeApi.saveProfile(this, req)
                // The number is stored only after the save call returns without throwing, so the
                // next launch can find it without an intent extra.
                getSharedPreferences("driver", MODE_PRIVATE).edit().putString("driver_mobile", mobile).apply()
                runOnUiThread {
                    setResult(RESULT_OK)
                    clearSelectedImages()
                    setLoading(false, msg)
                    Toast.makeText(this, "مشخصات و مدارک ذخیره شد.", Toast.LENGTH_LONG).show()
                    // Reloading refreshes the fields and server image URLs, and it puts the screen
                    // back into the loading state.
                    loadProfile(mobile)
                }
            } catch (ex: Exception) {
                runOnUiThread {
                    setLoading(false, ex.message ?: "خطا در ذخیره مشخصات")
                    Toast.makeText(this, txtStatus.text, Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }

    /**
     * Only the URIs are cleared. The previews keep showing the picked photos until a reload
     * replaces them with downloaded images.
     */
    private fun clearSelectedImages() {
        selectedSelfieWithCarUri = null
        selectedVehicleCardUri = null
        selectedNationalCardUri = null
        selectedInsuranceUri = null
        selectedLicenseUri = null
    }

    /**
     * Errors are swallowed, so the view keeps whatever it showed before. A response that fails to
     * decode comes back as a null bitmap and is skipped.
     */
    private fun loadImageIfAny(url: String, target: ImageView) {
        val finalUrl = absoluteUrl(url)
        if (finalUrl.isBlank()) return
        Thread {
            try {
                val bytes = DriverNativeApi.downloadBytes(finalUrl)
                // Unlike local picks, downloaded images are decoded at full size with no sampling.
                val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                if (bmp != null) runOnUiThread { target.setImageBitmap(bmp) }
            } catch (_: Exception) {
            }
        }.start()
    }

    private fun setImagePreview(uri: Uri, target: ImageView) {
        try {
            target.scaleType = ImageView.ScaleType.CENTER_CROP
            // Previews are capped at 900 px, while uploads use 1600 px in readBytes.
            target.setImageBitmap(decodeScaledBitmap(uri, 900))
        } catch (ex: Exception) {
            Toast.makeText(this, "تصویر انتخاب‌شده قابل نمایش نیست: ${ex.message}", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * The photo is always re-encoded as JPEG at quality 84, whatever its source format.
     */
    private fun readBytes(uri: Uri): ByteArray {
        val bitmap = decodeScaledBitmap(uri, 1600)
        val output = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 84, output)
        return output.toByteArray()
    }

    private fun decodeScaledBitmap(uri: Uri, maxSize: Int): Bitmap {
        // The first pass reads only the dimensions without allocating pixels. The stream is opened
        // twice because decoding consumes it.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        contentResolver.openInputStream(uri).use { input ->
            BitmapFactory.decodeStream(input, null, bounds)
        }
        // Zero or negative bounds mean the header could not be parsed. The exception becomes a
        // toast in setImagePreview or aborts the whole save.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw IllegalStateException("ابعاد تصویر معتبر نیست.")
        // Smallest power-of-two sample size that keeps both sides within maxSize
        var sample = 1
        // Example with maxSize 1600 and a 4000x3000 photo: a sample of 2 leaves 2000 px wide,
        // which is too big, while 4 gives 1000x750, so the sample is 4.
        while (bounds.outWidth / sample > maxSize || bounds.outHeight / sample > maxSize) sample *= 2
        val opts = BitmapFactory.Options().apply { inSampleSize = sample }
        contentResolver.openInputStream(uri).use { input ->
            return BitmapFactory.decodeStream(input, null, opts) ?: throw IllegalStateException("تصویر قابل خواندن نیست.")
        }
    }

    private fun setLoading(isLoading: Boolean, text: String) {
        // Save and the photo pickers stay disabled while a load or save is running.
        btnSave.isEnabled = !isLoading
        // The picker buttons are looked up by id on each call, since they have no fields.
        for (id in listOf(R.id.btnPickSelfieWithCar, R.id.btnPickVehicleCard, R.id.btnPickNationalCard, R.id.btnPickInsurance, R.id.btnPickLicense)) findViewById<Button>(id).isEnabled = !isLoading
        txtStatus.text = text
        // A blank text hides the status line, so setLoading(false, "") after a successful load
        // leaves nothing shown.
        txtStatus.visibility = if (text.isBlank()) View.GONE else View.VISIBLE
    }

    /**
     * Stored in the same "driver" preferences that hold driver_mobile. apply() writes
     * asynchronously.
     */
    private fun cacheDriverStatus(driver: DriverNativeApi.DriverProfile) {
        getSharedPreferences("driver", MODE_PRIVATE).edit()
            .putInt("driver_id", driver.id)
            .putString("driver_full_name", driver.fullName)
            .putString("driver_selfie_url", driver.selfieWithCarImageUrl)
            .putBoolean("driver_active", driver.active)
            .putBoolean("driver_verified", driver.verified)
            .apply()
    }

    /**
     * The base is chosen so exactly one slash joins it to the path: "/uploads/a.jpg" and
     * "uploads/a.jpg" give the same result. Blank input returns "", which loadImageIfAny skips.
     */
    private fun absoluteUrl(url: String): String {
        val clean = url.trim()
        if (clean.isBlank()) return ""
        if (clean.startsWith("http://") || clean.startsWith("https://")) return clean
        val base = if (clean.startsWith("/")) "https://driver-portal.example" else "https://driver-portal.example/"
        return base + clean
    }

    /**
     * Approval needs both active and verified. A reject reason is shown only when the driver is
     * not approved. For example, active with unverified and a blank reason falls through to the
     * pending text.
     */
    private fun buildReviewStatus(driver: DriverNativeApi.DriverProfile): String {
        return when {
            driver.active && driver.verified -> "وضعیت بررسی: تایید شده و فعال در چرخه دریافت سفر"
            driver.rejectReason.isNotBlank() -> "وضعیت بررسی: رد شده | علت: ${driver.rejectReason}"
            else -> "وضعیت بررسی: در انتظار بررسی ادمین پس از تکمیل مدارک"
        }
    }
}
