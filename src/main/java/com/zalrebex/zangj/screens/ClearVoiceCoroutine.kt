/*
 * Suspendable step that resets the screen's selection, clears voice playback, then leaves
 * selection mode if it was on, before refreshing the selection display.
 */
package com.zalrebex.zangj.screens

import android.content.Context
import android.view.View
import kotlinx.coroutines.experimental.CoroutineScope

internal class ClearVoiceCoroutine(
    private val screen: ConversationScreen,
    private val context: Context
) {
    private lateinit var scope: CoroutineScope
    private var view: View? = null

    suspend fun create(scope: CoroutineScope, view: View?) {
        this.scope = scope
        this.view = view
    }

    suspend fun runCoroutine(scope: CoroutineScope, view: View?) {
        create(scope, view)
        screen.resetSelection()
        // Throws NullPointerException if the screen has no playback controller.
        screen.playbackController!!.clearVoice()
        if (screen.isSelectionMode) {
            if (screen.selectedMessage != null) {
                screen.selectedMessage = null
            }
            if (screen.selectionLayout != null) {
                // Also throws if bubbleLayout or its rootLayout is null.
                screen.selectionLayout!!.removeView(screen.bubbleLayout?.rootLayout!!)
            }
            screen.isSelectionMode = false
        }
        // Runs whether or not selection mode was active.
        ConversationScreen.updateSelection(screen)
    }
}
