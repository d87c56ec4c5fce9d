/*
 * Suspendable step that stores its scope and view through create, then asks the screen to clear
 * its message without naming one.
 */
package com.zalrebex.zangj.screens

import android.view.View
import com.zalrebex.zangj.core.model.sms.ZangiMessage
import kotlinx.coroutines.experimental.CoroutineScope

internal class ClearMessageCoroutine(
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
        // Casting null to ZangiMessage? fixes which clearMessage signature the call resolves to.
        screen.clearMessage(null as ZangiMessage?)
    }
}
