/*
 * Runnable that passes its playback state to the held conversation's startConversation, and does
 * nothing when no conversation is held.
 */
package com.zalrebex.zangj.screens

import com.zalrebex.zangj.voice.VoiceMessageRecorder.PlaybackState

class SmsDispatchRunnable(private val state: PlaybackState) : Runnable {
    override fun run() {
        ScreenHolder.ActivityHolder.conversation?.startConversation(state)
    }
}
