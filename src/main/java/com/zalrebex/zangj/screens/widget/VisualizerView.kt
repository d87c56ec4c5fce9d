package com.zalrebex.zangj.screens.widget

import android.content.Context
import android.view.View

/**
 * The recording level view; its scale is the largest amplitude the microphone reports
 * (MediaRecorder.getMaxAmplitude), which VoiceMessageRecorder turns into percentages.
 */
class VisualizerView(context: Context) : View(context) {

    companion object {
        val maxLevel = 32767
    }
}
