package com.zalrebex.zangj.screens

import android.view.MotionEvent
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import kotlinx.coroutines.experimental.CoroutineScope

class ConversationScreen {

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
