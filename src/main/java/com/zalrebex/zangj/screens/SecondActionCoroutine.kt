/*
 * Suspending extension that calls runSecond on the controller's handler, which must not be null.
 */
package com.zalrebex.zangj.screens

import android.view.View
import kotlinx.coroutines.experimental.CoroutineScope

suspend fun CoroutineScope.secondActionCoroutine(controller: ActionController, view: View?) {
    controller.handler!!.runSecond()
}
