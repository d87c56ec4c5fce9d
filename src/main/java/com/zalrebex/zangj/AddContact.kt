/*
 * Activity screen that creates a new phone contact. It is prefilled from the name and number
 * intent extras, or from the stored identity country when no number is given. The user can pick an
 * avatar from the gallery, which passes through a square crop and a 250×250 thumbnail before it is
 * stored in bitmap. The confirm menu item joins the name fields, normalizes "+" plus code plus
 * number, and writes a raw contact. The contact carries JPEG bytes of bitmap when one was set by
 * onCreate or by a crop.
 */
package com.zalrebex.zangj

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.Toast
import com.zalrebex.zangj.core.contacts.ContactUtils
import com.zalrebex.zangj.core.contacts.FeatureFlags
import com.zalrebex.zangj.core.contacts.FileUtils
import com.zalrebex.zangj.core.contacts.Logger
import com.zalrebex.zangj.core.contacts.PhoneContacts
import com.zalrebex.zangj.core.manager.impl.ExifUtils
import com.zalrebex.zangj.core.manager.impl.StoragePaths
import com.zalrebex.zangj.core.model.country.Country
import com.zalrebex.zangj.screens.avatar.AvatarInitialLoader
import com.zalrebex.zangj.screens.sms.AppModeNotifierActivity
import com.zalrebex.zangj.screens.sms.gallery.model.GalleryDestination
import com.zalrebex.zangj.screens.widget.AddContactUI
import com.zalrebex.zangj.smiley.CountryCodes
import com.zalrebex.zangj.smiley.DimensionUtils
import com.soundcloud.android.crop.Crop
import org.jetbrains.anko.setContentView
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Locale

class AddContact : AppModeNotifierActivity() {
    private var ui: AddContactUI? = null
    /**
     * These three request codes route results in onActivityResult, so they must stay distinct from
     * each other.
     */
    val AVATAR_REQUEST_CODE = 101
    val AVATAR_CROP_REQUEST_CODE = 102
    val COUNTRY_LIST_REQUEST_CODE = 103
    var newPhotoUri: String? = null
    /**
     * This is the photo saved with the contact. It comes from an existing avatar.png in onCreate
     * or from handleCrop, and null saves the contact without a photo.
     */
    var bitmap: Bitmap? = null
    var countryList: List<CountryCodes.CountryEntry>? = null
    var locale: Locale? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ui = AddContactUI()
        ui!!.setContentView(this)
        supportActionBar!!.setHomeButtonEnabled(true)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        countryList = CountryCodes.getInstance().countries
        val number = intent.getStringExtra("ADD_CONTACT_NUMBER_EXTRA")
        val name = intent.getStringExtra("ADD_CONTACT_NAME_EXTRA")
        name?.let {
            // With limit 2, "Ann Marie Lee" becomes ["Ann", "Marie Lee"], and "Ann " becomes
            // ["Ann", ""], which trims to ["Ann"]. An empty name gives [""], then length -1, then
            // an empty result, so firstName gets the raw name.
            val split = name.split(" ", limit = 2)
            // drop trailing empty parts
            val length = split.indexOfLast {
                it.isNotEmpty()
            }
            val result = if (length == -1) emptyList() else split.take(length + 1)
            if (result.isEmpty()) {
                ui!!.firstName!!.setText(name)
            }
            if (result.size >= 1) {
                ui!!.firstName!!.setText(result[0])
            }
            if (result.size >= 2) {
                ui!!.lastName!!.setText(result[1])
            }
        }

        number?.let {
            if (number.isNotEmpty()) {
                // iso holds a calling code here, not a country ISO. When it is neither null nor
                // "-1", its length in characters is cut from the front of the normalized number
                // before formatting; a code "374" drops three characters. The variable is then
                // reused for the country name.
                var iso = CountryCodes.getInstance().getCallingCode(number)
                var normalPhNum = ContactUtils.normalizeNumber(number, iso, false)
                val avatarLoader = AvatarInitialLoader(this, R.drawable.chat_default_avatar)
                avatarLoader.load(normalPhNum, ui!!.avatar, R.drawable.chat_default_avatar)
                if (iso != null && iso != "-1") {
                    ui!!.code!!.setText(iso)
                    ui!!.phoneNumber!!.setText(DimensionUtils.formatPhoneNumber(normalPhNum.substring(iso.length, normalPhNum.length)))
                    iso = CountryCodes.getInstance().getCountryNameByCode(iso)
                    ui!!.country!!.setText(iso)
                }
                // A missing or unreadable file makes decodeFile return null, which leaves bitmap
                // unchanged. Any exception is ignored.
                try {
                    val avaPath = StoragePaths.basePath + normalPhNum + "/avatar.png"

                    val bm = BitmapFactory.decodeFile(avaPath, BitmapFactory.Options())
                    if (bm != null) {
                        bitmap = bm
                    }
                } catch (e: Exception) {
                }
            }
        }

        // With no number, the code and country come from the stored identity values, and the ISO
        // is written to ACTIVE_COUNTRY_ISO. countryListRequestActions later falls back to that
        // value.
        if (number.isNullOrEmpty()) {
            val countryID = ZangiEngine.getInstance().connectionService.getString("IDENTITY_COUNTRY_NAME.com.beint.zangj.core.c.b", "")
            val countryISO = ZangiEngine.getInstance().connectionService.getString("IDENTITY_COUNTRY_ISO.com.beint.zangj.core.c.b", "")
            configurationService.setValue("ACTIVE_COUNTRY_ISO", countryISO)
            val callingCode = ZangiEngine.getInstance().connectionService.getString("IDENTITY_ZIP_CODE.com.beint.zangj.core.c.b", "")
            ui!!.code!!.setText(DimensionUtils.formatPhoneNumber(callingCode))
            ui!!.country!!.setText(countryID)
            ui!!.avatar!!.setImageDrawable(resources.getDrawable(R.drawable.add_contact_avatar_background))
        }

        showKeyPad(ui!!.firstName)
    }

    override fun onPause() {
        super.onPause()
        // Hides the keyboard opened by showKeyPad so it doesn't stay up after the screen leaves
        // the foreground.
        hideKeyPad(ui!!.firstName)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.add_to_contact_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.confirm_contact) {
            // An empty first name makes the confirm item do nothing. The last name is appended
            // after one space only when it is non-empty.
            if (ui!!.firstName != null && (!ui!!.firstName!!.text.toString().equals(""))) {
                if (ui!!.lastName != null) {
                    val name = ui!!.firstName!!.text.toString() + if (ui!!.lastName!!.text.toString().equals("")) "" else " " + ui!!.lastName!!.text
                    // The number is rebuilt as "+" + code field + number field and normalized with
                    // no country hint.
                    val phoneNumber = ContactUtils.normalizeNumber("+" + ui!!.code!!.text.toString() + ui!!.phoneNumber!!.text.toString(), null, false)
                    if (ui!!.phoneNumber!!.text.isEmpty()) {
                        val toast = Toast.makeText(this, R.string.need_number, Toast.LENGTH_SHORT)
                        toast.show()
                    } else {
                        // The screen closes only when createRawContact returns true. The `!!`
                        // throws if the call returns null.
                        if (PhoneContacts.createRawContact(ZangiApplication.getContext(), name, phoneNumber, if (bitmap != null) getImageAsByteArray(bitmap!!) else null)!!) {
                            finish()
                        }
                    }
                }
            }
        } else if (item.itemId == android.R.id.home) {
            finish()
        }

        // Always reports the item as handled, including unknown items.
        return true
    }


    fun chooseAvatar() {
        screenService.startGallery(this, GalleryDestination.SELECT_IMAGE_FOR_PROFILE, AVATAR_REQUEST_CODE, null)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results other than RESULT_OK, such as a cancelled crop or picker, are dropped here.
        if (resultCode == Activity.RESULT_OK) {

            if (requestCode == AVATAR_REQUEST_CODE) {
                avatarRequestActions(data)
            } else if (requestCode == AVATAR_CROP_REQUEST_CODE) {
                avatarCropRequestAction(data, resultCode)

            } else if (requestCode == COUNTRY_LIST_REQUEST_CODE) {
                countryListRequestActions(data)
            }

        }
    }

    private fun countryListRequestActions(data: Intent?) {
        // Uses the Country extra when present, otherwise the country looked up by the stored
        // ACTIVE_COUNTRY_ISO. data must be non-null, and so must the lookup result, because of the
        // `!!`.
        val country: Country? = data!!.getSerializableExtra("com.zalrebex.zangj.active_country_new") as Country? ?: ZangiApplication.getInstance().zangiCommonStorageService.findCountry(ZangiEngine.instance.connectionService.getString("ACTIVE_COUNTRY_ISO", ""))
        ui!!.country!!.setText(country!!.countryName)
        ui!!.code!!.setText(country.callingCode.toString())
    }

    private fun avatarCropRequestAction(data: Intent?, resultCode: Int) {
        Logger.log(TAG, "onActivityResult  AVATAR_CROP_REQUEST_CODE ");
        if (data != null) {
            handleCrop(resultCode, data)
        }
    }

    private fun avatarRequestActions(data: Intent?) {
        Logger.log(TAG, " onActivityResult AVATAR_REQUEST_CODE");
        // The gallery returns a file path string, and cropping starts only if that file exists.
        val photoUri = data!!.getStringExtra("com.zalrebex.zangj.PHOTO_URI")
        val src = File(photoUri)
        if (src.exists()) {
            val uri = Uri.fromFile(src)
            beginCrop(uri)
        }
    }

    private fun beginCrop(source: Uri) {

        // Unsupported image types are skipped silently. Otherwise a square crop is written to
        // getCroppedFile and comes back under AVATAR_CROP_REQUEST_CODE.
        if (FileUtils.isSupportedImageType(source.path)) {
            Crop.of(source, Uri.fromFile(getCroppedFile())).asSquare().start(this, AVATAR_CROP_REQUEST_CODE)
        }
    }

    private fun handleCrop(resultCode: Int, result: Intent) {
        if (resultCode == Activity.RESULT_OK) {
            val uri = Crop.getOutput(result)
            newPhotoUri = uri.path
            // makeAvatar already applies the EXIF orientation, so the second applyOrientation call
            // here passes 0.
            bitmap = makeAvatar(newPhotoUri!!)
            val bitmapRoated = ExifUtils.applyOrientation(bitmap, 0)
            ui!!.avatar!!.setImageBitmap(bitmapRoated)
        }
    }

    private fun makeAvatar(photoUri: String): Bitmap {
        // Loads the image with the value 250 passed to loadBitmap, rotates it by its EXIF
        // orientation, and then center-crops it to 250×250. OPTIONS_RECYCLE_INPUT frees the
        // intermediate bitmap.
        val bitmap = ThumbnailUtils.extractThumbnail(ExifUtils.applyOrientation(FileUtils.loadBitmap(photoUri, 250), ExifUtils.readOrientation(photoUri).toInt()), 250, 250, ThumbnailUtils.OPTIONS_RECYCLE_INPUT)
        return bitmap
    }

    /**
     * The temp folder is created on demand. Every crop writes to the same "cropped" file and
     * overwrites the previous one.
     */
    private fun getCroppedFile(): File {
        val folder = File(StoragePaths.tempPath)
        if (!folder.exists()) {
            folder.mkdirs()
        }
        return File(folder.path + "/cropped")
    }

    fun getImageAsByteArray(bitmap: Bitmap): ByteArray {
        val stream = ByteArrayOutputStream()
        // Encodes the avatar as JPEG at quality 80 for createRawContact.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream)
        return stream.toByteArray()
    }


    protected fun hideKeyPad(view: View?) {
        if (view != null) {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    protected fun showKeyPad(view: View?) {
        if (view != null) {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // The delayed block runs 200 ms later. It takes focus, moves the cursor to the end of
            // the text, and asks again for the keyboard, in addition to the immediate request
            // below.
            view.postDelayed({
                view.requestFocus()
                if (view is EditText) {
                    view.setSelection(view.text.length)
                }
                imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
            }, 200)
            imm.showSoftInput(view, 0)
        }
    }

    /**
     * Starts activityClss for a result, passing the fragment class as an extra along with
     * single-top and no-animation flags. When the given intent has extras, its extras, its flags
     * and its ZANGI_ACTION int are copied; that int is 0 if absent. The method always returns
     * true.
     */
    fun showCountryListFragment(fragClss: Class<*>, activityClss: Class<*>, intent: Intent, requestCode: Int): Boolean {
        val activityIntent = Intent(this, activityClss)
        intent.extras?.let {
            activityIntent.putExtras(it)
            // The caller's flags are copied only when it has extras.
            activityIntent.addFlags(intent.flags)
            activityIntent.putExtra(FeatureFlags.ZANGI_ACTION, intent.extras!!.getInt(FeatureFlags.ZANGI_ACTION))
        }
        activityIntent.putExtra("com.zalrebex.zangj.FragmentName", fragClss)
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        startActivityForResult(activityIntent, requestCode)
        return true
    }
}
