// Stand-in for Anko's sdk15 coroutine listeners (not served): hands on to the sdk25 ones.
package org.jetbrains.anko.sdk15.coroutines

import android.view.View
import kotlinx.coroutines.experimental.CoroutineScope
import kotlinx.coroutines.experimental.android.UI
import kotlin.coroutines.experimental.CoroutineContext
import org.jetbrains.anko.sdk25.coroutines.onClick as onClickSdk25

fun View.onClick(context: CoroutineContext = UI, handler: suspend CoroutineScope.(v: View?) -> Unit) =
        onClickSdk25(context, handler)
