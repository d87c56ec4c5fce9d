/*
 * Builds a horizontal selection bar as an Anko LinearLayout on first request and keeps it in a
 * private field, so later calls reuse the same views. Each image button forwards its click to the
 * optional delegate, and one button also hides the bar first. The view fields stay null until the
 * bar is built, so callers should call getExtendedBar, show or hide before setCount or before
 * making a button visible.
 */
package com.zalrebex.zangj.screens

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zalrebex.zangj.R
import org.jetbrains.anko.*
import org.jetbrains.anko.sdk25.coroutines.onClick

class ExtendedBar(_context: Context) {

    /**
     * Read with !! only when the bar is first built, so clearing it before then makes
     * getExtendedBar throw.
     */
    var mContext: Context? = _context

    var clearMessageButton: ImageView? = null
    var countOfSelectionTextView: TextView? = null
    var closeButton: ImageView? = null
    var delegate: ExtendedBarDelegate? = null
    var forwardMessageButton: ImageView? = null
    var copyButton: ImageView? = null
    var infoMessageButton: ImageView? = null

    private var _extendedBar: LinearLayout? = null

    /**
     * createExtendedBar always assigns _extendedBar, so the !! after it holds. Calling
     * createExtendedBar directly again replaces the stored bar and rebinds every button field to
     * the new views.
     */
    fun getExtendedBar(): LinearLayout {
        if (_extendedBar == null) {
            createExtendedBar(mContext!!)
        }
        return _extendedBar!!
    }

    fun hide() {
        getExtendedBar().visibility = View.GONE
    }

    fun show() {
        getExtendedBar().visibility = View.VISIBLE
    }

    /**
     * Making the button visible before the bar exists throws at the !!, while hiding it then is
     * skipped by the safe call.
     */
    fun isShowInfoButton(isShow: Boolean) {
        if (isShow) {
            infoMessageButton!!.visibility = View.VISIBLE;
        } else {
            infoMessageButton?.visibility = View.GONE
        }
    }

    /**
     * Same rule as isShowInfoButton: showing needs a built bar, hiding before then does nothing.
     */
    fun isShowCopyButton(isShow: Boolean) {
        if (isShow) {
            copyButton!!.visibility = View.VISIBLE;
        } else {
            copyButton?.visibility = View.GONE
        }
    }

    /**
     * Throws if the bar has not been built; the text view starts out showing "1".
     */
    fun setCount(value: String) {
        countOfSelectionTextView!!.text = value
    }

    /**
     * Each callback runs from one button's onClick listener; with no delegate set, the clicks are
     * ignored.
     */
    interface ExtendedBarDelegate {
        fun closeButtonClick()
        fun clearMessageButtonClick()
        fun forwardMessageButtonClick()
        fun copyButtonClick()
        fun infoMessageButtonClick()
    }

    fun createExtendedBar(context: Context) {
        val tv = TypedValue()
        // Stays 0 when the theme does not resolve actionBarSize, giving a bar zero pixels tall.
        // For example, 56dp at a density of 2.0 resolves to 112 px.
        var actionBarHeight: Int = 0
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, context.resources.displayMetrics)
        }

        _extendedBar = context.linearLayout {
            gravity = Gravity.CENTER_VERTICAL
            isClickable = true
            // The orientation setter inside this block resolves to the bar itself, because the
            // layout params have no orientation.
            lparams(width = matchParent, height = actionBarHeight) {
                orientation = LinearLayout.HORIZONTAL
            }
            backgroundColor = resources.getColor(R.color.app_main_color)
            clipChildren = false

            // The padding setters inside the lparams blocks apply to the enclosing layout.
            clearMessageButton = imageView() {
                imageResource = R.drawable.clear_selected_message
                backgroundResource = R.drawable.list_item_or_button_click_riple_hover
                // Hides the bar before calling closeButtonClick, so the delegate runs with the bar
                // already gone.
                onClick {
                    getExtendedBar().visibility = View.GONE
                    delegate?.closeButtonClick()
                }
            }.lparams {
                width = wrapContent
                height = wrapContent
                rightPadding = dimen(R.dimen.padding)
                leftPadding = dimen(R.dimen.padding)
            }

            countOfSelectionTextView = textView {
                singleLine = true
                text = "1"
                textColor = resources.getColor(R.color.color_white)
                textSize = 20f
            }.lparams {
                // These margins belong to the text view's own layout params, unlike the paddings
                // below them.
                rightMargin = dimen(R.dimen.padding)
                leftMargin = dimen(R.dimen.padding)
                rightPadding = dimen(R.dimen.padding)
                leftPadding = dimen(R.dimen.padding)
            }

            // This inner layout takes the remaining width, and Gravity.END packs its four buttons
            // at the end edge.
            linearLayout {
                gravity = Gravity.END

                copyButton = imageView() {
                    imageResource = R.drawable.copy_message
                    backgroundResource = R.drawable.list_item_or_button_click_riple_hover
                    onClick {
                        delegate?.copyButtonClick()
                    }
                }.lparams(width = wrapContent, height = matchParent) {
                    rightPadding = dimen(R.dimen.padding)
                    leftPadding = dimen(R.dimen.padding)
                    rightMargin = dimen(R.dimen.padding)
                    leftMargin = dimen(R.dimen.padding)
                }

                infoMessageButton = imageView() {
                    imageResource = R.drawable.info_message
                    backgroundResource = R.drawable.list_item_or_button_click_riple_hover
                    onClick {
                        delegate?.infoMessageButtonClick()
                    }
                }.lparams(width = wrapContent, height = matchParent) {
                    rightPadding = dimen(R.dimen.padding)
                    leftPadding = dimen(R.dimen.padding)
                    rightMargin = dimen(R.dimen.padding)
                    leftMargin = dimen(R.dimen.padding)
                }

                forwardMessageButton = imageView() {
                    imageResource = R.drawable.forward_message
                    backgroundResource = R.drawable.list_item_or_button_click_riple_hover
                    onClick {
                        delegate?.forwardMessageButtonClick()
                    }
                }.lparams(width = wrapContent, height = matchParent) {
                    rightPadding = dimen(R.dimen.padding)
                    leftPadding = dimen(R.dimen.padding)
                    rightMargin = dimen(R.dimen.padding)
                    leftMargin = dimen(R.dimen.padding)
                }

                closeButton = imageView() {
                    imageResource = R.drawable.clear_button
                    backgroundResource = R.drawable.list_item_or_button_click_riple_hover
                    // Calls clearMessageButtonClick and leaves the bar's visibility to the
                    // delegate.
                    onClick {
                        delegate?.clearMessageButtonClick()
                    }
                }.lparams(width = wrapContent, height = matchParent) {
                    leftPadding = dimen(R.dimen.padding)
                    leftMargin = dimen(R.dimen.padding)
                }

            }.lparams(width = matchParent, height = matchParent) {
                // This gravity is the inner layout's layout gravity within the bar. The
                // orientation setter resolves to the outer bar.
                gravity = Gravity.CENTER_VERTICAL
                orientation = LinearLayout.HORIZONTAL
            }
        }
    }
}
