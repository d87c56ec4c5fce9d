package com.zalrebex.zangj.screens

import android.view.MotionEvent
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.inputmethod.InputMethodManager
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import com.zalrebex.zangj.R
import com.zalrebex.zangj.core.model.sms.ZangiMessage
import com.zalrebex.zangj.screens.widget.AudioWaveView.AudioWaveView
import kotlinx.coroutines.experimental.CoroutineScope

class ConversationScreen {

    /** The voice message panel: playing, pausing and showing a recorded voice message. */
    interface PlaybackController {
        fun showAudioWave(view: AudioWaveView)
        fun showTouchOverlay()
        fun updateActionVisibility()
        fun onControlPressed()
        fun revealInputIfNeeded()
        fun syncTouchPosition(view: View, imageView: ImageView, event: MotionEvent)
        fun clearVoice()
        fun finishPlayback()
        fun pausePlayback()
        fun resetPlayback()
        fun resumePlayback()
        fun stopPlayback()
        fun showPauseIcon(view: AudioWaveView)
    }

    /** A selected message's bubble, shown in the selection layout. */
    class BubbleLayout(val rootLayout: View?)

    var playbackController: PlaybackController? = null
    var waveView: AudioWaveView? = null
    var playIcon: ImageView? = null
    var isSelectionMode = false
    var selectedMessage: ZangiMessage? = null
    var selectionLayout: ViewGroup? = null
    var bubbleLayout: BubbleLayout? = null

    private fun playbackController() = playbackController
    private fun audioWaveView() = waveView
    private fun imageView() = playIcon
    private fun activeOverlay() = if (isSelectionMode) selectionLayout else null

    /** The open chat's text field (ScreenHolder's chat fragment). */
    private fun inputField() = ScreenHolder.ActivityHolder.conversation?.view?.findViewById<EditText>(R.id.message_input)

    private fun closeOverlay() {
        resetSelection()
        isSelectionMode = false
        updateSelection(this)
    }

    /** Ends the open chat's message selection. */
    fun resetSelection() {
        ScreenHolder.ActivityHolder.conversation?.closeMessageSelection()
    }

    /** Empties the open chat's text field. */
    fun clearMessage(message: ZangiMessage?) {
        inputField()?.setText("")
    }

    companion object {
        /** The selection layout shows only in selection mode. */
        fun updateSelection(screen: ConversationScreen) {
            screen.selectionLayout?.visibility = if (screen.isSelectionMode) View.VISIBLE else View.GONE
        }
    }

    /**
     * Where smileys are drawn; the button row below the input takes them in dp.
     */
    enum class ScreenLayoutType {
        FOR_BOTTOM_PLUS_BUTTON
    }

    // Shows the recorded audio in the wave view
    val audioWaveAction: suspend CoroutineScope.(View?) -> Unit = {
        playbackController()!!.showAudioWave(audioWaveView()!!)
    }

    val buttonAction: suspend CoroutineScope.(View?) -> Unit = {
        playbackController()!!.showTouchOverlay()
    }

    // Closes an open overlay first, then updates the controller
    val resetAction: suspend CoroutineScope.(View?) -> Unit = {
        if (activeOverlay() != null) {
            closeOverlay()
        }
        playbackController()!!.updateActionVisibility()
    }

    val callAction: suspend CoroutineScope.(View?) -> Unit = {
        playbackController()!!.onControlPressed()
    }

    val focusInputAction: suspend CoroutineScope.(View?) -> Unit = {
        playbackController()!!.revealInputIfNeeded()
        inputField()!!.requestFocus()
    }

    // Passes the touch on the record button to the controller together with the image view
    val touchEventAction: suspend CoroutineScope.(View, MotionEvent) -> Unit = { v, event ->
        playbackController()!!.syncTouchPosition(v, imageView()!!, event)
    }

    object FadeInAnimationProvider : () -> AlphaAnimation {
        /**
         * Goes from fully transparent to opaque over 400 ms.
         */
        fun createAnimation(): AlphaAnimation = AlphaAnimation(0f, 1f).apply {
            duration = 400L
        }

        /**
         * Each call builds a new animation, so no instance is shared between views.
         */
        override fun invoke(): AlphaAnimation = createAnimation()
    }

    object FadeOutAnimationProvider : () -> AlphaAnimation {
        /**
         * Goes from opaque to fully transparent over 400 ms.
         */
        fun createAnimation(): AlphaAnimation = AlphaAnimation(1f, 0f).apply {
            duration = 400L
        }

        override fun invoke(): AlphaAnimation = createAnimation()
    }

    // Focuses the view, moves the cursor to the end of an edit text and opens the soft keyboard
    class KeyboardShowRunnable(private val trigger: View) : Runnable {
        override fun run() {
            // With no held activity nothing runs, not even the focus request.
            if (ScreenHolder.ActivityHolder.activity != null) {
                trigger.requestFocus()
                if (trigger is EditText) {
                    val editText = trigger as EditText
                    // Puts the caret after the last character; on empty text this is position 0.
                    editText.setSelection(editText.text.length)
                }
                // "input_method" is the value of Context.INPUT_METHOD_SERVICE.
                val imm = ScreenHolder.ActivityHolder.activity!!.getSystemService("input_method") as InputMethodManager
                // The flag value 1 is SHOW_IMPLICIT, so the keyboard is requested implicitly
                // rather than forced open.
                imm.showSoftInput(trigger, 1)
            }
        }
    }
}
