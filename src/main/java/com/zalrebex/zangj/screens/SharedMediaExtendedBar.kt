/*
 * Builds a horizontal selection bar the height of the theme's action bar, with a clear button, a
 * selection count, and a right-aligned group holding forward and close buttons. Button clicks are
 * passed to an optional delegate. getExtendedBar builds the layout once from the construction
 * context and returns that same instance afterwards. Calling createExtendedBar directly builds a
 * new layout and replaces every stored view reference. isShownDeleteCopyButton only toggles the
 * close button.
 */
package com.zalrebex.zangj.screens

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.zalrebex.zangj.R

import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.dimen
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.sdk15.coroutines.onClick
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.wrapContent

class SharedMediaExtendedBar(_context: Context) {
    /**
     * Callbacks for the three buttons; each is invoked only when a delegate has been set.
     */
    interface SharedMediaExtendedBarDelegate {
        fun clearMessageButtonClick()
        fun forwardMessageButtonClick()
        fun closeButtonClick()
    }

    private var delegate: SharedMediaExtendedBarDelegate? = null
    private var extendedBar: LinearLayout? = null
    private var clearMessageButton: ImageView? = null
    private var countOfSelectionTextView: TextView? = null
    private var forwardMessageButton: ImageView? = null
    private var closeButton: ImageView? = null
    private var mContext: Context? = _context

    fun getDelegate(): SharedMediaExtendedBarDelegate? {
        return delegate
    }

    fun setDelegate(delegate: SharedMediaExtendedBarDelegate?) {
        this.delegate = delegate
    }

    fun getExtendedBar(): LinearLayout {
        // Lazy creation uses the context passed to the constructor, so repeated calls share one
        // layout.
        if (extendedBar == null) createExtendedBar(mContext!!)
        return extendedBar!!
    }

    fun createExtendedBar(context: Context) {
        // the bar takes the height of the theme's action bar
        val tv = TypedValue()
        // Stays 0 when the theme does not resolve actionBarSize, which gives the bar zero height.
        var actionBarHeight =0
        if (context.getTheme()
                .resolveAttribute(android.R.attr.actionBarSize, tv, true)
        ) {
            // Converts the packed dimension in tv.data to pixels for the current display; for
            // example, 56dp at density 2.0 becomes 112px.
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, context.getResources().getDisplayMetrics())
        }

        extendedBar = context.linearLayout {
            gravity = Gravity.CENTER_VERTICAL
            lparams(width = matchParent, height = actionBarHeight) {
                orientation = LinearLayout.HORIZONTAL
            }

            backgroundColor = this.resources.getColor(R.color.app_main_color)
            clipChildren = false
            clearMessageButton = imageView {
                imageResource = R.drawable.clear_selected_message
                backgroundResource = R.drawable.list_item_or_button_click_riple_hover
                onClick {
                    // Hides the bar before notifying the delegate; with no delegate set, the bar
                    // is still hidden.
                    getExtendedBar().setVisibility(View.GONE)
                    getDelegate()?.clearMessageButtonClick()
                }
            }.lparams(width = wrapContent, height = wrapContent) {
                rightPadding = dimen(R.dimen.padding)
                leftPadding = dimen(R.dimen.padding)
            }
            // The count text starts at "1" and is a single line.
            countOfSelectionTextView = textView {
                singleLine = true
                text = "1"
                textColor = resources.getColor(R.color.color_white)
                textSize = 20f
            }.lparams(width = ViewGroup.LayoutParams.WRAP_CONTENT, height = ViewGroup.LayoutParams.WRAP_CONTENT) {
                rightMargin = dimen(R.dimen.padding)
                leftMargin = dimen(R.dimen.padding)
                rightPadding = dimen(R.dimen.padding)
                leftPadding = dimen(R.dimen.padding)
            }

            // This inner layout takes the remaining width, and Gravity.END pushes forward and
            // close to the right edge.
            linearLayout {
                gravity = Gravity.END

                forwardMessageButton = imageView {
                    imageResource = R.drawable.forward_message
                    backgroundResource = R.drawable.list_item_or_button_click_riple_hover
                    onClick {
                        // Unlike clear, forward leaves the bar visible and only notifies the
                        // delegate.
                        getDelegate()?.forwardMessageButtonClick()
                    }
                }.lparams(width = wrapContent, height = matchParent) {
                    rightPadding = dimen(R.dimen.padding)
                    leftPadding = dimen(R.dimen.padding)
                    rightMargin = dimen(R.dimen.padding)
                    leftMargin = dimen(R.dimen.padding)
                }

                closeButton = imageView {
                    imageResource = R.drawable.clear_button
                    backgroundResource = R.drawable.list_item_or_button_click_riple_hover
                    onClick {
                        // Close does not hide the bar itself, so visibility is left to the
                        // delegate.
                        getDelegate()?.closeButtonClick()
                    }
                }.lparams(width = wrapContent, height = matchParent) {
                    leftPadding = dimen(R.dimen.padding)
                    leftMargin = dimen(R.dimen.padding)
                }

            }.lparams(width = matchParent, height = matchParent) {
                gravity = Gravity.CENTER_VERTICAL
                orientation = LinearLayout.HORIZONTAL
            }
        }
    }

    /**
     * Showing needs the bar to exist already, because closeButton is force-unwrapped. Hiding
     * before creation does nothing because of the safe call.
     */
    fun isShownDeleteCopyButton(isShow: Boolean) {
        if (isShow) {
            closeButton!!.visibility = View.VISIBLE
        } else {
            closeButton?.visibility = View.GONE
        }
    }

}
