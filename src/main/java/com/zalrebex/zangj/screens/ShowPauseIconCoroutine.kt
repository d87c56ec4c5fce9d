/*
 * Suspendable step that sets the screen's play icon to the pause drawable, then passes the wave
 * view to the controller's showPauseIcon.
 */
package com.zalrebex.zangj.screens

import android.view.View
import com.zalrebex.zangj.R
import kotlinx.coroutines.experimental.CoroutineScope

internal class ShowPauseIconCoroutine(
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
        // Throws NullPointerException if playIcon, playbackController or waveView is null, so all
        // three must be set first.
        screen.playIcon!!.setImageResource(R.drawable.pause_voice)
        screen.playbackController!!.showPauseIcon(screen.waveView!!)
    }
}
