/*
 * Suspendable step that stores its scope and view through create, then tells the screen's playback
 * controller to stop playback.
 */
package com.zalrebex.zangj.screens

import android.view.View
import kotlinx.coroutines.experimental.CoroutineScope

internal class StopPlaybackCoroutine(
    private val screen: ConversationScreen
) {
    private lateinit var scope: CoroutineScope
    private var view: View? = null

    suspend fun create(scope: CoroutineScope, view: View?) {
        this.scope = scope
        this.view = view
    }

    suspend fun runCoroutine(scope: CoroutineScope, view: View?) {
        create(scope, view)
        // Throws NullPointerException when the screen's controller is null.
        screen.playbackController!!.stopPlayback()
    }
}
