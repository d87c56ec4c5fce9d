/*
 * Builds the data and storage settings screen for DataStorageActivity in Anko code. The screen has
 * an autosave toggle, a keep-media row, a cache usage row, two explanatory texts and an empty
 * container for a cache fragment. The autosave switch reads and writes a boolean through
 * ZangiEngine's connectionService. The keep-media row reads a stored long once, while the view is
 * built, to pick its label. Taps on the keep-media and cache rows hand control back to the owning
 * activity through owner, and the nullable view fields stay null until createView has run.
 */
package com.zalrebex.zangj.screens.settings.more.settings

import android.content.Context
import android.support.v4.app.Fragment
import android.support.v7.widget.SwitchCompat
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.zalrebex.zangj.R
import com.zalrebex.zangj.ZangiEngine
import com.zalrebex.zangj.core.model.sms.LiveDuration
import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.alignBottom
import org.jetbrains.anko.alignParentEnd
import org.jetbrains.anko.alignTop
import org.jetbrains.anko.appcompat.v7.switchCompat
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.centerVertically
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.progressBar
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.sdk25.coroutines.onCheckedChange
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView

class DataStorageActivityUi(var context:Context) : AnkoComponent<DataStorageActivity>{

    /**
     * Container for the cache usage fragment. It is assigned at the end of createView, after the
     * settings column.
     */
    var containerFragment : RelativeLayout? = null

    /**
     * Vertical column holding all the settings rows and info texts. A tap on the cache row sets it
     * to GONE.
     */
    var containerViews : LinearLayout? = null

    /**
     * The row views and value widgets below are captured in run blocks as each one is built. Each
     * block receives the view that lparams returns.
     */
    var autusaveToGallery : RelativeLayout? = null

    var autusaveToGallerySwitch : SwitchCompat? = null

    var keepMedia : RelativeLayout? = null

    /**
     * Holds the label for the current keep-media duration, which is chosen once at build time from
     * the stored long.
     */
    var keepMediaMode : TextView? = null

    var cacheUsage : RelativeLayout? = null

    /**
     * Starts GONE, while cacheProgress starts VISIBLE. Both sit in the same end position of the
     * cache row.
     */
    var cacheSize : TextView? = null

    var cacheProgress : ProgressBar? = null

    /**
     * The with(ui) block returns the outermost relativeLayout, so that root holds both the
     * settings column and the fragment container.
     */
    override fun createView(ui:AnkoContext<DataStorageActivity>):RelativeLayout = with(ui){

        // Read once at build time from a boolean resource. It only decides which side of the two
        // info texts gets the wider long-text padding.
        val isRtl = context.resources.getBoolean(R.bool.is_rtl)

        relativeLayout{

            // The root fills the width but wraps its content in height. The two children below
            // still ask for MATCH_PARENT height against it.
            layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

            linearLayout{

                this.orientation = LinearLayout.VERTICAL

                relativeLayout{

                    id = R.id.autosave_container
                    setPadding(resources.getDimensionPixelOffset(R.dimen.settings_pages_left_margin), resources.getDimensionPixelOffset(R.dimen.settings_pages_row_top_margin), resources.getDimensionPixelOffset(R.dimen.settings_pages_right_margin), resources.getDimensionPixelOffset(R.dimen.settings_pages_row_bottom_margin))
                    backgroundResource = R.drawable.list_item_or_button_click_riple_hover

                    textView{

                        text = resources.getString(R.string.autosave_to_gallery)
                        this.textColor = resources.getColor(R.color.color_black_text_color)
                        this.textSize = 16f
                        singleLine = true

                    }

                    autusaveToGallerySwitch = switchCompat{

                        id = R.id.autosave_check_box
                        // Defaults to true when nothing is stored under "AUSTOSAVE_SETTINGS", so
                        // the switch starts on until the user turns it off.
                        isChecked = ZangiEngine.getInstance().connectionService.getBoolean("AUSTOSAVE_SETTINGS", true)
                        // Each toggle is written straight back under the same key, so there is no
                        // separate save step. The buttonView argument is not used.
                        onCheckedChange { buttonView: CompoundButton?, isChecked: Boolean ->
                            ZangiEngine.getInstance().connectionService.putBoolean("AUSTOSAVE_SETTINGS", isChecked)

                        }
                    }.lparams{

                        width = ViewGroup.LayoutParams.WRAP_CONTENT
                        height = ViewGroup.LayoutParams.WRAP_CONTENT
                        // Pinned to the end edge, which follows layout direction, and centred
                        // vertically in the row.
                        alignParentEnd()
                        centerVertically()
                        gravity = Gravity.END
                    }

                }.lparams{

                    width = ViewGroup.LayoutParams.MATCH_PARENT
                    height = ViewGroup.LayoutParams.WRAP_CONTENT

                }.run {
                    autusaveToGallery = this
                }

                relativeLayout{

                    id = R.id.keep_media_container
                    setPadding(resources.getDimensionPixelOffset(R.dimen.settings_pages_left_margin), resources.getDimensionPixelOffset(R.dimen.settings_pages_row_top_margin), resources.getDimensionPixelOffset(R.dimen.settings_pages_right_margin_for_text), resources.getDimensionPixelOffset(R.dimen.settings_pages_row_top_margin))
                    backgroundResource = R.drawable.list_item_or_button_click_riple_hover
                    // A tap anywhere on the row asks the owning activity to show its keep-media
                    // choice. This class never changes keepMediaMode after building it.
                    onClick {
                        owner.keepMediaDialog()
                    }

                    textView{

                        id = R.id.keep_media
                        text = resources.getString(R.string.keep_media)
                        this.textColor = resources.getColor(R.color.primary_text_color_in_settings_page)
                        this.textSize = 16f
                        singleLine = true

                    }.lparams{

                        width = ViewGroup.LayoutParams.WRAP_CONTENT
                        height = ViewGroup.LayoutParams.WRAP_CONTENT
                        // Aligns both the top and bottom edges to keep_media_current_mode, which
                        // is declared later, so the two texts line up. RelativeLayout resolves
                        // these id rules at layout time, so the forward reference works.
                        alignBottom(R.id.keep_media_current_mode)
                        alignTop(R.id.keep_media_current_mode)
                    }

                    textView {

                        id = R.id.keep_media_current_mode
                        textColor = resources.getColor(R.color.app_main_color)

                        val configuration = ZangiEngine.getInstance().connectionService
                        val defaultValue = LiveDuration.KeepMediaEnums.FOREVER.value
                        // Defaults to FOREVER.value when nothing is stored. For example, a stored
                        // value equal to ONE_WEEK.value selects R.string.one_week below.
                        val keepMedia = configuration.getLong("LIVE_DURATION_SETTINGS", defaultValue)
                        // Compared by equality against four enum values in turn. A stored value
                        // that matches none of them leaves this view's text unset.
                        if (keepMedia == LiveDuration.KeepMediaEnums.THREE_DAY.value) {
                            text = resources.getString(R.string.three_days)
                        } else if (keepMedia == LiveDuration.KeepMediaEnums.ONE_WEEK.value) {
                            text = resources.getString(R.string.one_week)
                        } else if (keepMedia == LiveDuration.KeepMediaEnums.ONE_MONTH.value) {
                            text = resources.getString(R.string.one_month)
                        } else if (keepMedia == LiveDuration.KeepMediaEnums.FOREVER.value) {
                            text = resources.getString(R.string.forever)
                        }

                        textSize = 16f

                    }.lparams {
                        width = ViewGroup.LayoutParams.WRAP_CONTENT
                        height = ViewGroup.LayoutParams.WRAP_CONTENT
                        alignParentEnd()
                        gravity = Gravity.END
                    }.run {
                        keepMediaMode = this
                    }

                }.lparams{

                    width = ViewGroup.LayoutParams.MATCH_PARENT
                    height = ViewGroup.LayoutParams.WRAP_CONTENT

                }.run {
                    keepMedia = this
                }

                textView{

                    setWidth(resources.getDimensionPixelOffset(R.dimen.padding))
                    // In right-to-left layouts the left and right padding values swap. This keeps
                    // the wider style_6 margin on the end side of the text, as it is in
                    // left-to-right layouts.
                    if (isRtl){
                        setPadding(resources.getDimensionPixelOffset(R.dimen.settings_pages_long_text_right_margin_style_6),resources.getDimensionPixelOffset(R.dimen.alert_dialog_style_6_text_top_margin),resources.getDimensionPixelOffset(R.dimen.settings_pages_left_margin),resources.getDimensionPixelOffset(R.dimen.settings_pages_row_bottom_margin))
                    }else{
                        setPadding(resources.getDimensionPixelOffset(R.dimen.settings_pages_left_margin),resources.getDimensionPixelOffset(R.dimen.alert_dialog_style_6_text_top_margin),resources.getDimensionPixelOffset(R.dimen.settings_pages_long_text_right_margin_style_6),resources.getDimensionPixelOffset(R.dimen.settings_pages_row_bottom_margin))
                    }
                    backgroundColor = resources.getColor(R.color.settings_page_bg_color)
                    text = resources.getString(R.string.data_delete_from_storage_info)
                    textSize = 14f

                }

                relativeLayout{
                    id = R.id.cache_container
                    setPadding(resources.getDimensionPixelOffset(R.dimen.settings_pages_left_margin), resources.getDimensionPixelOffset(R.dimen.settings_pages_row_top_margin), resources.getDimensionPixelOffset(R.dimen.settings_pages_right_margin_for_text), resources.getDimensionPixelOffset(R.dimen.settings_pages_row_top_margin))
                    backgroundResource = R.drawable.list_item_or_button_click_riple_hover
                    onClick {
                        // Show the cache usage fragment in place of the settings rows
                        containerFragment!!.visibility = View.VISIBLE
                        // Hiding the column with GONE rather than INVISIBLE also frees its space,
                        // so the fragment container alone fills the root.
                        containerViews!!.visibility = View.GONE
                        // owner.cacheFragment must already be set when this row is tapped, since
                        // the !! throws otherwise. containerFragment and containerViews are
                        // non-null here because createView assigns both before it returns, and a
                        // click can only come later.
                        owner.replaceFragment(R.id.container_cache_usage_fragment, owner.cacheFragment!! as Fragment)
                    }

                    textView {

                        id = R.id.cache
                        text = resources.getString(R.string.cache_usage)
                        this.textColor = resources.getColor(R.color.color_black_text_color)
                        this.textSize = 16f
                        singleLine = true

                    }

                    textView {

                        id = R.id.cache_size
                        this.textColor = resources.getColor(R.color.app_main_color)
                        this.textSize = 16f
                        // Starts hidden. The progress bar below occupies the same end position and
                        // starts visible, so the row first shows a spinner instead of a size.
                        visibility = View.GONE

                    }.lparams {

                        width = ViewGroup.LayoutParams.WRAP_CONTENT
                        height = ViewGroup.LayoutParams.WRAP_CONTENT
                        alignParentEnd()
                        alignBottom(R.id.cache)
                        alignTop(R.id.cache)
                        gravity = Gravity.END
                    }.run {
                        cacheSize = this
                    }

                    progressBar{
                        id = R.id.cache_progress
                        // Visible from the start. Any later swap between this bar and cacheSize
                        // has to be done through the cacheProgress and cacheSize fields.
                        visibility = View.VISIBLE
                    }.lparams {
                        width = ViewGroup.LayoutParams.WRAP_CONTENT
                        height = ViewGroup.LayoutParams.WRAP_CONTENT
                        alignParentEnd()
                        alignBottom(R.id.cache)
                        alignTop(R.id.cache)
                        gravity = Gravity.END
                    }.run {
                        cacheProgress = this
                    }


                }.lparams{

                    width = ViewGroup.LayoutParams.MATCH_PARENT
                    height = ViewGroup.LayoutParams.WRAP_CONTENT

                }.run {
                    cacheUsage = this
                }

                textView{

                    // Applies the same right-to-left padding swap as the first info text. Unlike
                    // that text, this one sets no fixed width and no text size.
                    if (isRtl){
                        setPadding(resources.getDimensionPixelOffset(R.dimen.settings_pages_long_text_right_margin_style_6),resources.getDimensionPixelOffset(R.dimen.alert_dialog_style_6_text_top_margin),resources.getDimensionPixelOffset(R.dimen.settings_pages_left_margin),resources.getDimensionPixelOffset(R.dimen.settings_pages_row_bottom_margin))
                    }else{
                        setPadding(resources.getDimensionPixelOffset(R.dimen.settings_pages_left_margin),resources.getDimensionPixelOffset(R.dimen.alert_dialog_style_6_text_top_margin),resources.getDimensionPixelOffset(R.dimen.settings_pages_long_text_right_margin_style_6),resources.getDimensionPixelOffset(R.dimen.settings_pages_row_bottom_margin))
                    }

                    backgroundColor = resources.getColor(R.color.settings_page_bg_color)
                    text = resources.getString(R.string.detailed_information_about_cache)
                    textColor = resources.getColor(R.color.additional_text_color_in_settings_page)

                }

            }.lparams {

                // The column asks to fill the root in both directions. The fragment container,
                // which is a later sibling, asks for the same.
                width = ViewGroup.LayoutParams.MATCH_PARENT
                height = ViewGroup.LayoutParams.MATCH_PARENT
            }.run {
                containerViews = this
            }

            // Added after the column, so inside the root RelativeLayout it is drawn above the
            // column when both are visible.
            relativeLayout{

                // This id is the target passed to owner.replaceFragment when the cache row is
                // tapped, so the two must stay the same.
                id = R.id.container_cache_usage_fragment
                // Set visible at build time, while it is still empty. The cache row click sets it
                // visible again before it hides the column.
                visibility = View.VISIBLE

            }.lparams{

                width = ViewGroup.LayoutParams.MATCH_PARENT
                height = ViewGroup.LayoutParams.MATCH_PARENT

            }.run {
                containerFragment = this
            }

        }

    }
}
