/*
 * Builds the add-contact form for the AddContact screen with Anko: an avatar image, first and last
 * name fields, a read-only country field, a country code field and a phone number field, all
 * inside a padded RelativeLayout. createView hands off to createLayout, which reads the
 * left-handed switch and the is_rtl resource before building any view. Each view is stored in a
 * public field so the owner can read or fill it later. Taps on the avatar and country fields call
 * the owner, and typing in the code field rewrites the country field's text.
 */
package com.zalrebex.zangj.screens.widget

import android.content.Intent
import android.os.Build
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import com.zalrebex.zangj.AddContact
import com.zalrebex.zangj.R
import com.zalrebex.zangj.ZangiApplication
import com.zalrebex.zangj.core.contacts.ZangiConstants
import com.zalrebex.zangj.screens.BaseFragmentActivity
import com.zalrebex.zangj.screens.BaseScreenFragment
import com.zalrebex.zangj.screens.country.CountryListFragment
import com.zalrebex.zangj.smiley.CountryCodes
import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.below
import org.jetbrains.anko.dip
import org.jetbrains.anko.editText
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.sdk25.coroutines.textChangedListener
import org.jetbrains.anko.wrapContent

/**
 * Every view field stays null until createView has run, so callers must not touch them earlier.
 */
class AddContactUI() : AnkoComponent<AddContact> {
    var avatar: ImageView? = null
    var lastName: EditText? = null
    var firstName: EditText? = null
    var phoneNumber: EditText? = null
    var code: EditText? = null
    var country: EditText? = null
    /**
     * Holds the array from the latest getInputFilter call; each call replaces it.
     */
    var fArray: Array<InputFilter?>? = null
    var isRTL: Boolean? = false
    private var leftHandedMode: Boolean? = false


    override fun createView(ui: AnkoContext<AddContact>): RelativeLayout = with(ui, {
        createLayout(ui)
    })

    private fun createLayout(ui: AnkoContext<AddContact>): RelativeLayout {
        // Both flags are read before any view is built, because the first-name lparams block
        // dereferences isRTL with !!.
        leftHandedMode = BaseScreenFragment.getContactStore().getBoolean(ZangiConstants.SWITCH_TO_LEFT, false)
        isRTL = ZangiApplication.getContext().getResources().getBoolean(R.bool.is_rtl)
        with (ui) {
            return relativeLayout {
                // The inner layout holds the form and the outer one is returned; the inner
                // layout's params are set after it is built so it fills the outer one.
                val view = relativeLayout {

                    // The same 30 dp padding is applied on all four sides.
                    val padding = dip(30)
                    setPadding(padding, padding, padding, padding)



                    // The avatar is a fixed 70x70 dp square, cropped to fill; tapping it asks the
                    // owner to pick an image.
                    avatar = imageView {
                        id = R.id.avatar_id
                        scaleType = ImageView.ScaleType.CENTER_CROP
                        onClick { ui.owner.chooseAvatar() }
                    }.lparams(dip(70), dip(70));

                    firstName = editText {
                        id = R.id.f_name_id
                        hint = this.resources.getString(R.string.first_name)
                        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                        backgroundResource = R.drawable.edit_text_bg
                        gravity = Gravity.LEFT or Gravity.START
                    }.lparams(matchParent, wrapContent) {
                        addRule(RelativeLayout.END_OF, R.id.avatar_id)
                        // The 20 dp gap goes on whichever side faces the avatar, so it is the
                        // right margin in RTL and the left margin otherwise.
                        if (isRTL!!) rightMargin = dip(20) else leftMargin = dip(20)
                    }

                    lastName = editText {
                        id = R.id.l_name_id
                        hint = this.resources.getString(R.string.last_name)
                        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                        backgroundResource = R.drawable.edit_text_bg
                        gravity = Gravity.LEFT or Gravity.START
                    }.lparams(matchParent, wrapContent) {
                        below(R.id.f_name_id)
                        addRule(RelativeLayout.END_OF, R.id.avatar_id)
                        // Aligning the start edge with the first name keeps both name fields at
                        // the same horizontal offset from the avatar.
                        addRule(RelativeLayout.ALIGN_START, R.id.f_name_id)
                    }

                    country = editText {
                        id = R.id.country_name
                        // With focus and cursor off, the field cannot be typed into. Its text
                        // comes only from the code field's listener or from the owner.
                        isFocusable = false
                        isFocusableInTouchMode = false
                        isCursorVisible = false
                        isClickable = false
                        backgroundResource = R.drawable.edit_text_bg
                        gravity = Gravity.LEFT or Gravity.START
                        // onClick runs after isClickable = false, and setting a click listener
                        // makes an Android view clickable again, so taps still reach this handler.
                        onClick {
                            val intent = Intent(ZangiConstants.COUNTRY_ITEM_CLICK_ACTION).putExtra(ZangiConstants.AFTER_COUNTRY_ITEM_CKICK, 0)
                            // The country list opens with the owner's request code, so the chosen
                            // country is returned to the owner rather than to this class.
                            ui.owner.showCountryListFragment(CountryListFragment::class.java, BaseFragmentActivity::class.java, intent, ui.owner.COUNTRY_LIST_REQUEST_CODE)
                        }
                    }.lparams(matchParent, wrapContent) {
                        below(R.id.l_name_id)
                        topMargin = dip(20)
                    }

                    code = editText {
                        id = R.id.country_code
                        inputType = InputType.TYPE_CLASS_NUMBER
                        gravity = Gravity.LEFT or Gravity.START
                        // Limits the code to 4 characters; typing "12345" stops at "1234".
                        filters = getInputFilter(4)
                        hint = this.resources.getString(R.string.code)
                        backgroundResource = R.drawable.edit_text_bg
                        setCompoundDrawablesWithIntrinsicBounds(R.drawable.plus_icon, 0, 0, 0)
                        // Show the country name matching the typed code
                        textChangedListener {
                            // Runs on every edit, including deletions. country is already built at
                            // this point because its block runs before this one, so the !! holds.
                            onTextChanged { text, _, _, _ -> country!!.setText(CountryCodes.getInstance().getCountryNameByCode(text.toString())) }
                        }
                    }.lparams(dip(70), wrapContent) {
                        below(R.id.country_name)
                        topMargin = dip(5)
                    }

                    phoneNumber = editText {
                        id = R.id.number
                        maxLines = 1
                        hint = this.resources.getString(R.string.enter_phone_number)
                        inputType = InputType.TYPE_CLASS_NUMBER
                        gravity = Gravity.LEFT or Gravity.START
                        backgroundResource = R.drawable.edit_text_bg


                    }.lparams(matchParent, wrapContent) {
                        // The code and number fields share the same anchor and top margin, so they
                        // sit on one row, with the number placed after the code.
                        below(R.id.country_name)
                        topMargin = dip(5)
                        // marginStart only exists from API 17, so older versions get leftMargin
                        // instead.
                        if (Build.VERSION.SDK_INT >= 17) {
                            marginStart = dip(20)
                        } else {
                            leftMargin = dip(20)
                        }
                        addRule(RelativeLayout.END_OF, R.id.country_code)

                    }
                }
                view.layoutParams = RelativeLayout.LayoutParams(matchParent, matchParent)
            }
        }
    }

    fun getInputFilter(maxLength: Int): Array<InputFilter?> {
        // The array has exactly one slot, filled with a LengthFilter of the requested size, and is
        // also kept in fArray.
        this.fArray = arrayOfNulls(1)
        val filter = InputFilter.LengthFilter(maxLength)
        this.fArray!![0] = filter
        return this.fArray!!
    }
}
