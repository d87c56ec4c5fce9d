/*
 * Builds the content view of a storage settings dialog in one of two modes: picking how long media
 * is kept, or picking which media categories to clear. The constructor first builds the row titles
 * from string resources. In media mode it also formats a size for each category from a
 * ConversationSize and lays out one checkbox row per category; in time mode it lays out clickable
 * rows and marks the stored duration. Callers read the view through getMainLayout and should call
 * setPositiveButton before the user touches a checkbox, because toggling changes the selection
 * only while a positive button is set. Selections are kept as title strings, and getSelectedSize
 * turns them back into byte totals by comparing them with the same string resources.
 */
package com.zalrebex.zangj.smiley

import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.zalrebex.zangj.R
import com.zalrebex.zangj.ZangiEngine2
import com.zalrebex.zangj.core.contacts.ContactUtils
import com.zalrebex.zangj.core.model.sms.LiveDuration
import com.zalrebex.zangj.core.model.sms.info.ConversationSize

import org.jetbrains.anko.alignParentEnd
import org.jetbrains.anko.alignParentStart
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.checkBox
import org.jetbrains.anko.dip
import org.jetbrains.anko.endOf
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.wrapContent

class StorageOptionsDialog{
    private var context: Context
    /**
     * Row titles in display order; in media mode index i here lines up with index i of sizeLabels.
     */
    private var items: List<String>? = null
    private var delegate: ItemClickDelegate? = null
    private var sizeLabels: List<String>? = null
    /**
     * Assigned only by createMediaTypeView, so it stays null in storage-time mode.
     */
    private var selectedItems: ArrayList<String>? = null
    private var mainLayout: LinearLayout? = null
    /**
     * Reassigned for every row built, so after construction it refers to the last row's label.
     */
    var labelView: TextView? = null
    private var sizeValueView: TextView? = null
    private var checkBox: CheckBox? = null
    /**
     * Only a ConversationSize is read from it; any other type leaves the size list empty and adds
     * nothing in getSelectedSize.
     */
    private var data: Any? = null
    private var positiveButton: Button? = null
    private var negativeButton: Button? = null
    /**
     * Titles are built first because both view builders iterate items, and sizeLabels is filled
     * before createMediaTypeView because each row reads its size by index; in time mode sizeLabels
     * stays null.
     */
    constructor(_context: Context, _data: Any, _delegate: ItemClickDelegate, _alertEnum: DialogType) {
        this.data = _data
        this.context = _context
        this.items = buildItemTitles(_context, _alertEnum)
        this.delegate = _delegate
        when (_alertEnum) {
            DialogType.CACHE_USAGE_MEDIA_TYPE -> {
                this.sizeLabels = buildSizeLabels()
                createMediaTypeView(_context)
            }
            DialogType.DATA_STORAGE_TIME -> {
                createTimeOptionsView(_context)
            }
        }
    }

    public fun getMainLayout(): LinearLayout? {
        return mainLayout
    }

    public fun getDelegate(): ItemClickDelegate? {
        return delegate;
    }

    public fun getSelectedItems(): ArrayList<String>? {
        return selectedItems
    }

    public fun setPositiveButton(positiveButton: Button){
        this.positiveButton = positiveButton
    }

    public fun setNegativeButton(negativeButton: Button){
        this.negativeButton = negativeButton
    }

    /**
     * Returns formatted sizes in the order images, videos, files, matching the order of the media
     * titles from buildItemTitles.
     */
    private fun buildSizeLabels(): List<String> {

        val sizes: MutableList<String> = mutableListOf()
        data?.let {
            if (data is ConversationSize) {
                val imageSize = (data as ConversationSize).imagesSize
                val videoSize = (data as ConversationSize).videosSize
                val fileSize = (data as ConversationSize).filesSize
                sizes.add(0, ContactUtils.formatSize(imageSize!!))
                sizes.add(1, ContactUtils.formatSize(videoSize!!))
                sizes.add(2, ContactUtils.formatSize(fileSize!!))
            }
        }
        return sizes
    }


    /**
     * The order here matters: media titles must line up with buildSizeLabels by index, and time
     * titles are matched by text against the stored duration in createTimeOptionsView.
     */
    private fun buildItemTitles(context: Context, itemEnum: DialogType): List<String> {
        val itemList: MutableList<String> = mutableListOf()
        when (itemEnum) {
            DialogType.CACHE_USAGE_MEDIA_TYPE -> {
                itemList.add(0, context.getString(R.string.photos))
                itemList.add(1, context.getString(R.string.videos))
                itemList.add(2, context.getString(R.string.files))
            }
            DialogType.DATA_STORAGE_TIME -> {
                itemList.add(0, context.getString(R.string.three_days))
                itemList.add(1, context.getString(R.string.one_week))
                itemList.add(2, context.getString(R.string.one_month))
                itemList.add(3, context.getString(R.string.forever))
            }
        }
        return itemList
    }

    enum class DialogType{
        DATA_STORAGE_TIME,
        CACHE_USAGE_MEDIA_TYPE

    }
    /**
     * In time mode onItemClick receives the tapped row's title text, not an enum value.
     */
    interface ItemClickDelegate {
        fun onItemClick(item: String)
        fun onSelectionsChanged(selections: MutableList<String>?)
    }
    /**
     * Reads the stored keep-media duration, converts it to its title string, and puts a check
     * image on the row with that exact title. If the stored value matches none of the four
     * durations, no row gets the mark.
     */
    fun createTimeOptionsView(context: Context){
        val layout = context.linearLayout {
            orientation = LinearLayout.VERTICAL
            backgroundResource = R.drawable.list_item_or_button_click_riple_hover
            layoutParams = LinearLayout.LayoutParams(matchParent, wrapContent)
            // FOREVER is the default when no value has been stored under LIVE_DURATION_SETTINGS.
            val currentDuration = ZangiEngine2.getInstance().connectionService.getLongValue("LIVE_DURATION_SETTINGS", LiveDuration.KeepMediaEnums.FOREVER.value!!)
            var currentTime = ""
            when (currentDuration) {
                LiveDuration.KeepMediaEnums.THREE_DAY.value -> currentTime = resources.getString(R.string.three_days)
                LiveDuration.KeepMediaEnums.ONE_WEEK.value -> currentTime = resources.getString(R.string.one_week)
                LiveDuration.KeepMediaEnums.ONE_MONTH.value -> currentTime = resources.getString(R.string.one_month)
                LiveDuration.KeepMediaEnums.FOREVER.value -> currentTime = resources.getString(R.string.forever)
            }
            // For example, with a stored ONE_WEEK value, only the row titled one_week gets the
            // check image.
            for (item in items!!) {
                relativeLayout {
                    labelView = textView {
                        gravity = Gravity.CENTER_VERTICAL
                        maxLines = 1
                        textSize = 18f
                        textColor = resources.getColor(R.color.color_black)
                        text = item
                        typeface = Typeface.SANS_SERIF
                        // The delegate is told first, then the dialog currently shown by
                        // DialogHelper is dismissed.
                        onClick {
                            delegate!!.onItemClick(text as String)
                            DialogHelper.dismissCurrentDialog()
                        }
                    }.lparams(width = matchParent, height = dip(50)){
                        marginStart = dip(30)
                        alignParentStart()
                    }
                    // Mark the currently stored duration
                    if (currentTime == item){
                        imageView {
                            imageResource = R.drawable.roaming_set
                            scaleType = ImageView.ScaleType.CENTER_INSIDE
                        }.lparams(width = dip(50), height = dip(50)){
                            marginEnd = dip(20)
                            alignParentEnd()
                        }
                    }

                }
            }
        }
        mainLayout = layout
    }
    /**
     * Adds up the size of each selected category by comparing the selected titles with the
     * localized strings. For example, with photos and files selected, imagesSize 2000 and
     * filesSize 500, the result is 2500. Titles that match no category add nothing.
     */
    fun getSelectedSize(): Long {
        var temp: Long = 0
        data?.let {
            if (data is ConversationSize) {
                val imageSize = (data as ConversationSize).imagesSize
                val videoSize = (data as ConversationSize).videosSize
                val fileSize = (data as ConversationSize).filesSize
                for (item in selectedItems!!) {
                    if (item == context.getString(R.string.photos)) {
                        temp+=imageSize!!;
                    } else if (item == context.getString(R.string.videos)) {
                        temp +=videoSize!!;
                    } else if (item == context.getString(R.string.files)) {
                        temp += fileSize!!;
                    }
                }
            }
        }
        return temp;
    }
    /**
     * Starts a fresh, empty selection list, then builds one row per media title: a checkbox, the
     * title beside it and the formatted size aligned to the end.
     */
    fun createMediaTypeView(context: Context) {
        val layout = context.linearLayout {
            orientation = LinearLayout.VERTICAL
            backgroundResource = R.drawable.list_item_or_button_click_riple_hover
            layoutParams = LinearLayout.LayoutParams(matchParent, wrapContent)
            selectedItems = ArrayList()
            for (i in items!!.withIndex()) {
                relativeLayout {
                    // The field is reassigned per row, so the endOf call below places the label
                    // next to this row's checkbox. Every checkbox shares one id, but each row is
                    // its own RelativeLayout, so the id is resolved only within that row.
                    checkBox = checkBox {
                        id = R.id.dialog_check_box
                        onClick {
                            // Toggle the selection and show the resulting size on the positive button
                            if (this@StorageOptionsDialog.positiveButton != null) {
                                // Membership in the list flips on each click, so it stays in step
                                // with the checkbox as long as every click passes through this
                                // branch.
                                if (selectedItems!!.contains(i.value)) {
                                    selectedItems!!.remove(i.value)
                                } else {
                                    selectedItems!!.add(i.value)
                                }
                                // The button reads as the uppercased clear_cache string followed
                                // by the formatted total of the current selection in parentheses.
                                var sizeText = ContactUtils.formatSize(getSelectedSize())
                                var PositiveText = "${this@StorageOptionsDialog.context.getString(R.string.clear_cache).toUpperCase()} (${sizeText})"
                                this@StorageOptionsDialog.positiveButton!!.text = PositiveText
                            }
                        }
                    }.lparams(width = wrapContent, height = dip(50)) {
                        marginStart = dip(30)
                    }
                    labelView = textView {
                        gravity = Gravity.CENTER_VERTICAL
                        maxLines = 1
                        textSize = 16f
                        textColor = resources.getColor(R.color.primary_text_color_in_settings_page)
                        text = i.value
                        typeface = Typeface.SANS_SERIF
                    }.lparams(width = wrapContent, height = dip(50)) {
                        marginStart = dip(33)
                        endOf(checkBox!!)
                    }
                    sizeValueView = textView {
                        gravity = Gravity.CENTER_VERTICAL
                        maxLines = 1
                        textSize = 14f
                        textColor = resources.getColor(R.color.additional_text_color_in_settings_page)
                        // Pairs this title with its size by position, so sizeLabels must have at
                        // least as many entries as items.
                        text = sizeLabels!![i.index]
                        typeface = Typeface.SANS_SERIF
                    }.lparams(width = wrapContent, height = dip(50)) {
                        marginEnd = dip(21)
                        alignParentEnd()
                    }
                }
            }
        }
        mainLayout = layout
    }

}
