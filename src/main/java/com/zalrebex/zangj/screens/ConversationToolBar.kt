/*
 * A Toolbar that builds its own title area in code: a vertical layout holding a one-line title
 * above a horizontal row with a fading TextSwitcher for the subtitle, plus a typing animation view
 * that is created only when first needed and put at the front of that row. Construction runs
 * createTitleLayout, which calls createTitleView and then createBottomLayout, which calls
 * createStatusSwitcher. Each step adds its views into the layout made by the step before, so this
 * order is required. setOnlineStatus turns an online-status value into subtitle text and color,
 * starts or stops the typing view, and remembers the last state and text so repeated updates are
 * skipped. connectionStatusChanged hides the title area after 7 seconds offline and shows a
 * waiting message instead.
 */
package com.zalrebex.zangj.screens

import android.content.Context
import android.os.Build
import android.support.v4.content.ContextCompat
import android.support.v7.widget.Toolbar
import android.util.TimingLogger
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextSwitcher
import android.widget.TextView
import com.zalrebex.zangj.R
import com.zalrebex.zangj.screens.sms.ConversationFragment
import com.zalrebex.zangj.screens.sms.TypingAnimation
import com.zalrebex.zangj.smiley.TimeFormatter
import java.util.Date
import java.util.GregorianCalendar

/**
 * Also acts as the TypingAnimation delegate, so when the typing animation reports that it stopped,
 * the subtitle shown before typing comes back.
 */
class ConversationToolBar(context: Context?) : Toolbar(context), TypingAnimation.TypingAnimationDelegate {
    
    private var toolBarRLayout: RelativeLayout? = null

    /**
     * The getter reads the text of the switcher's current child and returns "" when there is no
     * switcher or no child. The setter uses setText, which moves to the other child and plays the
     * fade in and out animations. It requires statusSwitcher to exist.
     */
    var status: String
        get() = if (statusSwitcher != null) {
            if (statusSwitcher!!.currentView != null) {
                ((statusSwitcher!!.currentView) as TextView).text.toString()
            } else {
                ""
            }
        } else {
            ""
        }
        set(value) {
            statusSwitcher!!.setText(value)
        }

    /**
     * Reads the same as status, but the setter uses setCurrentText, which replaces the visible
     * text with no animation.
     */
    var currentStatus: String
        get() = if (statusSwitcher != null) {
            if (statusSwitcher!!.currentView != null) {
                ((statusSwitcher!!.currentView) as TextView).text.toString()
            } else {
                ""
            }
        } else {
            ""
        }
        set(value) {
            statusSwitcher!!.setCurrentText(value)
        }

    /**
     * Passes straight through to titleView, which init always creates before any outside call.
     */
    var conversationTitle: CharSequence?
        get() = titleView!!.text
        set(value) {
            titleView!!.text = value
        }

    /**
     * The color applied at the end of the last subtitle change, used as the start color for the
     * next animated change.
     */
    private var lastSubTitleColor: Int = 0
    /**
     * The last status value applied. Its ordinal is compared with TYPING to decide whether to save
     * the previous subtitle, and it is compared with TAB_FOR_INFO to decide whether the next
     * change animates.
     */
    private var mOnlineStatusState: ConversationFragment.OnlineStatusType? = null
    /**
     * The last subtitle text applied, so that a setOnlineStatus call with the same text changes
     * nothing.
     */
    private var mLastSubTitle: String? = null
    /**
     * The subtitle saved before typing began, shown again when the status is PREV.
     */
    private var mPrevSubTitle: String? = null
    /**
     * The time the tap-for-info hint was last shown, used to work out the delay before the next
     * animation.
     */
    private var lastOnlineStatusReqTime: Long? = null
    
    var statusSwitcher: TextSwitcher? = null
    var titleView: TextView? = null
    var titleLayout: LinearLayout? = null

    /**
     * The two children the switcher swaps between. Every color change is applied to both, so
     * whichever one is visible matches.
     */
    private var switcherTextViewIn: TextView? = null
    private var switcherTextViewOut: TextView? = null
    private var _typingView: TypingAnimation? = null

    /**
     * Reading this property creates the view and adds it to bottomLayout. For that reason, code
     * that only hides it checks _typingView first.
     */
    val typingView: TypingAnimation
        get() {
            if (_typingView == null) {
                createTypingView()
            }
            return _typingView!!
        }

    private var bottomLayout: LinearLayout? = null
    /**
     * The most recent connection state. The delayed runnable in connectionStatusChanged reads it
     * to see whether the connection came back.
     */
    private var isNetwork: Boolean = false
    var delegate: ConversationToolBarDelegate? = null

    /**
     * Gets taps on the whole title layout, not only on the title text.
     */
    interface ConversationToolBarDelegate {
        fun onToolBarLayoutClick()
    }

    init {
        createTitleLayout()
    }

    fun createTitleLayout() {
        val logger = TimingLogger("asd", "pf -> createTitleLayout")
        logger.addSplit("A")
        titleLayout = LinearLayout(context)
        val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        titleLayout!!.layoutParams = params
        titleLayout!!.gravity = Gravity.CENTER_VERTICAL
        // A tap with no delegate set does nothing.
        titleLayout!!.setOnClickListener { v ->
            if (delegate != null) {
                delegate!!.onToolBarLayoutClick()
            }
        }
        val padding = context.resources.getDimensionPixelSize(R.dimen.padding)
        titleLayout!!.setPadding(padding, padding, padding, padding)
        titleLayout!!.orientation = LinearLayout.VERTICAL
        createTitleView()
        logger.addSplit("B")
        createBottomLayout()
        this.addView(titleLayout!!)
        logger.addSplit("C")
        logger.dumpToLog()
    }

    fun createTitleView() {
        // With right-to-left resources the title is aligned to the end: through textAlignment on
        // API 17 and above, or through gravity on older versions.
        val r2l = resources.getBoolean(R.bool.is_rtl)

        titleView = TextView(context)
        val textViewParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        titleView!!.maxLines = 1
        titleView!!.text = "asdfadf"
        titleView!!.setTextAppearance(context, R.style.ConversationToolbarTitleAppearance)
        titleView!!.setTextColor(resources.getColor(R.color.color_white))
        titleView?.layoutParams = textViewParams
        if (r2l) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                titleView?.textAlignment = if (r2l) View.TEXT_ALIGNMENT_VIEW_END else View.TEXT_ALIGNMENT_VIEW_START
            } else {
                titleView?.gravity = if (r2l) Gravity.END else Gravity.START
            }
        }
        // Removes the start inset beside the navigation icon so the custom title sits right next
        // to it.
        this.setContentInsetStartWithNavigation(0)
        titleLayout!!.addView(titleView!!)
    }

    /**
     * Requires titleLayout, since the row is added into it under the title.
     */
    fun createBottomLayout() {
        bottomLayout = LinearLayout(context)
        bottomLayout!!.orientation = LinearLayout.HORIZONTAL
        createStatusSwitcher()
        titleLayout!!.addView(bottomLayout!!)
    }

    fun createStatusSwitcher() {
        statusSwitcher = TextSwitcher(context)
        createSwitcherTextViews()
        bottomLayout!!.addView(statusSwitcher!!)
    }

    /**
     * The width is 35 dp turned into pixels, for example 70 px at density 2.0. Index 0 puts the
     * view before the status switcher in the row.
     */
    fun createTypingView() {
        _typingView = TypingAnimation(context)
        val params = LinearLayout.LayoutParams((35 * resources.displayMetrics.density).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
        params.gravity = Gravity.CENTER
        val padding = context.resources.getDimensionPixelSize(R.dimen.conversation_seek_bar_padding_size)
        _typingView!!.setPadding(padding, padding, padding, padding)
        _typingView!!.setPadding(padding, padding, padding, padding)
        _typingView!!.adjustViewBounds = true
        _typingView!!.setImageResource(R.drawable.typing_anim)
        _typingView!!.layoutParams = params
        _typingView!!.setDelegate(this)
        bottomLayout!!.addView(_typingView, 0)
    }

    /**
     * A value of 1 shows the view and starts it, creating the view if needed. Any other value
     * hides it and stops it, but only if it already exists, so stopping never creates the view.
     */
    fun onTypingAction(startAnimation: Int) {
        when (startAnimation) {
            1 -> {
                typingView.visibility = View.VISIBLE
                typingView.typingEvent(TypingAnimation.TypingEvent.START)
            }
            0 -> if (_typingView != null) {
                typingView.visibility = View.GONE
                typingView.typingEvent(TypingAnimation.TypingEvent.STOP)
            }
            else -> if (_typingView != null) {
                typingView.visibility = View.GONE
                typingView.typingEvent(TypingAnimation.TypingEvent.STOP)
            }
        }
    }

    /**
     * A TextSwitcher holds two children and alternates between them, so both are made alike: one
     * line, the same text size in pixels, and fade animations.
     */
    private fun createSwitcherTextViews() {
        val aIn = AnimationUtils.loadAnimation(context, android.R.anim.fade_in)
        val aOut = AnimationUtils.loadAnimation(context, android.R.anim.fade_out)
        statusSwitcher!!.inAnimation = aIn
        statusSwitcher!!.outAnimation = aOut
        switcherTextViewIn = TextView(context)
        switcherTextViewOut = TextView(context)
        switcherTextViewIn!!.maxLines = 1
        switcherTextViewOut!!.maxLines = 1
        switcherTextViewIn!!.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimension(R.dimen.conversation_subtitle_regular_text_size_dp))
        switcherTextViewOut!!.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimension(R.dimen.conversation_subtitle_regular_text_size_dp))
        statusSwitcher!!.addView(switcherTextViewIn)
        statusSwitcher!!.addView(switcherTextViewOut)
        this.setContentInsetStartWithNavigation(0)
    }

    /**
     * For LAST_VISIT, _additional must be a Long giving seconds ago, and for GROUP it must be a
     * String. A different type throws ClassCastException. Other statuses ignore it.
     */
    fun setOnlineStatus(_anEnum: ConversationFragment.OnlineStatusType, _additional: Any) {
        var onlineSubtitle: String? = null
        var currentSubtitleColor = ContextCompat.getColor(context, R.color.color_white)
        val whiteColor = ContextCompat.getColor(context, R.color.color_white)
        var prevColor = currentSubtitleColor
        // The current subtitle is saved only when the previous state comes before TYPING, so
        // typing and the states after it never overwrite the text that PREV brings back.
        if (mOnlineStatusState != null && mOnlineStatusState!!.ordinal < ConversationFragment.OnlineStatusType.TYPING.ordinal) {
            mPrevSubTitle = status
        }

        when (_anEnum) {
            ConversationFragment.OnlineStatusType.ONLINE -> {
                onlineSubtitle = context.getString(R.string.online)
                onTypingAction(0)
            }
            ConversationFragment.OnlineStatusType.LAST_VISIT -> {
                val calendar = GregorianCalendar()
                // Turns seconds into milliseconds and goes back from now. For example, 90 gives
                // now minus 90000 ms.
                calendar.time = Date(System.currentTimeMillis() - _additional as Long * 1000)
                onlineSubtitle = TimeFormatter.format(calendar, false)
                currentSubtitleColor = whiteColor
                prevColor = whiteColor
                onTypingAction(0)
            }
            ConversationFragment.OnlineStatusType.PERSONAL -> {
                onlineSubtitle = context.resources.getString(R.string.tap_for_profile)
                onTypingAction(0)
            }
            ConversationFragment.OnlineStatusType.SYSTEM_MESSAGE -> {
                onlineSubtitle = null
                onTypingAction(0)
                prevColor = whiteColor
                currentSubtitleColor = whiteColor
            }
            ConversationFragment.OnlineStatusType.TYPING -> {
                onlineSubtitle = context.resources.getString(R.string.subtitle_typing)
                onTypingAction(1)
                prevColor = whiteColor
                currentSubtitleColor = whiteColor
            }
            ConversationFragment.OnlineStatusType.PREV -> {
                onlineSubtitle = mPrevSubTitle
                onTypingAction(0)
                prevColor = whiteColor
                currentSubtitleColor = whiteColor
            }
            ConversationFragment.OnlineStatusType.GROUP -> {
                onlineSubtitle = _additional as String
                onTypingAction(0)
                prevColor = whiteColor
                currentSubtitleColor = whiteColor
            }
            ConversationFragment.OnlineStatusType.TAB_FOR_INFO -> {
                // Notes when the hint appeared, so a later change can keep it visible for at least
                // 800 ms.
                lastOnlineStatusReqTime = System.currentTimeMillis()
                onlineSubtitle = context.getString(R.string.tab_for_info_contact)
                onTypingAction(0)
                prevColor = whiteColor
                currentSubtitleColor = whiteColor
            }
            else -> {
                onlineSubtitle = null
                onTypingAction(0)
                currentSubtitleColor = whiteColor
                prevColor = whiteColor
            }
        }

        // Updates happen only when the text differs or nothing was recorded yet. When the text is
        // unchanged, the state and color are not updated either.
        if (mLastSubTitle == null || mLastSubTitle != onlineSubtitle) {
            mLastSubTitle = onlineSubtitle
            var offset: Long = 0
            // Only a change away from the tap-for-info hint animates with a delayed start.
            val startAnimation = mOnlineStatusState == ConversationFragment.OnlineStatusType.TAB_FOR_INFO
            if (startAnimation) {
                offset = getMinAnimationStartOffsetDuration(lastOnlineStatusReqTime)
            }
            if (onlineSubtitle != null && onlineSubtitle.length != 0) {
                if (startAnimation) {
                    statusSwitcher!!.clearAnimation()
                    statusSwitcher!!.inAnimation.startOffset = offset
                    // Either branch gives lastSubTitleColor, the color left by the previous
                    // change.
                    val startColor = if (lastSubTitleColor != currentSubtitleColor) lastSubTitleColor else currentSubtitleColor
                    val endColor = prevColor

                    // A listener that runs once and removes itself at the end, so later switches
                    // without animation do not recolor the text with these values.
                    statusSwitcher!!.outAnimation.setAnimationListener(object : Animation.AnimationListener {
                        override fun onAnimationStart(animation: Animation) {
                            switcherTextViewIn!!.setTextColor(startColor)
                            switcherTextViewOut!!.setTextColor(startColor)
                        }

                        override fun onAnimationEnd(animation: Animation) {
                            statusSwitcher!!.outAnimation.setAnimationListener(null)
                            switcherTextViewIn!!.setTextColor(endColor)
                            switcherTextViewOut!!.setTextColor(endColor)
                        }

                        override fun onAnimationRepeat(animation: Animation) {

                        }
                    })
                    // Setting status here starts the delayed fade to the new text.
                    status = onlineSubtitle
                } else {
                    // Otherwise the text is replaced at once and the new color applied straight
                    // away.
                    currentStatus = onlineSubtitle
                    switcherTextViewIn!!.setTextColor(prevColor)
                    switcherTextViewOut!!.setTextColor(prevColor)
                }
                statusSwitcher!!.visibility = View.VISIBLE
            } else {
                // A null or empty subtitle hides the switcher completely.
                statusSwitcher!!.visibility = View.GONE
            }
            mOnlineStatusState = _anEnum
            lastSubTitleColor = prevColor
        }
    }

    override fun startAnimatingTyping() {

    }

    /**
     * Restores the subtitle saved before typing. The -1 is ignored because PREV does not read
     * _additional.
     */
    override fun stopAnimatingTyping() {
        setOnlineStatus(ConversationFragment.OnlineStatusType.PREV, -1)
    }

    override fun pauseAnimatingTyping() {

    }

    // Remaining part of an 800 ms window since the last request, so the previous text stays visible long enough
    private fun getMinAnimationStartOffsetDuration(_lastOnlineStatusReqTime: Long?): Long {
        // For example, a request 300 ms ago gives 500, one 1000 ms ago gives 0, and a missing time
        // or a time in the future gives the full 800.
        var offset = 800L
        if (_lastOnlineStatusReqTime != null) {
            val diff = System.currentTimeMillis() - _lastOnlineStatusReqTime
            if (diff >= 0) {
                if (diff < 800L) {
                    offset = 800L - diff
                } else {
                    offset = 0
                }
            } else {
                offset = 800L
            }
        } else {
            offset = 800L
        }
        return offset
    }

    fun connectionStatusChanged(isConnected: Boolean) {
        if (isConnected) {
            isNetwork = true
            if (titleLayout != null) {
                if (titleLayout!!.visibility == View.GONE) {
                    titleLayout!!.visibility = View.VISIBLE
                }
            }
            // Clears the Toolbar's own title, which the offline path sets to the waiting message.
            title = ""
        } else {
            isNetwork = false
            if (titleLayout != null) {
                if (titleLayout!!.visibility == View.VISIBLE) {
                    // The runnable is posted only while the layout is visible. After 7000 ms it
                    // checks isNetwork, so reconnecting within that time leaves the title area as
                    // it is. Each disconnect call while visible posts its own runnable.
                    this.postDelayed( object: Runnable {
                        override fun run() {
                            if (isNetwork) {
                                return
                            }
                            titleLayout?.visibility = View.GONE
                            title = resources.getString(R.string.waiting_network)
                            // Resets the start inset again after the title area gives way to the
                            // Toolbar's own title.
                            setContentInsetStartWithNavigation(0)
                        }
                    }, 7000)
                }
            }
        }
    }

}
