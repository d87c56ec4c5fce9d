// Stand-in for Anko's internals (not served), under the obfuscated names that the Java views call.
@file:JvmName("a")

package org.jetbrains.anko.a.a_2

import android.content.Context
import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager
import org.jetbrains.anko.AnkoContext

/** The context that views made for the manager are built with. */
@JvmName("a")
fun contextOf(manager: ViewManager): Context = when (manager) {
    is ViewGroup -> manager.context
    is AnkoContext<*> -> manager.ctx
    else -> throw IllegalArgumentException("$manager is neither a ViewGroup nor an AnkoContext")
}

/** The context itself, or one with the given theme (0 for none). */
@JvmName("a")
fun wrapContextIfNeeded(context: Context, theme: Int): Context =
        if (theme == 0 || context is ContextThemeWrapper && context.themeResId == theme) context
        else ContextThemeWrapper(context, theme)

@JvmName("a")
fun addView(manager: ViewManager, view: View) = when (manager) {
    is ViewGroup -> manager.addView(view)
    is AnkoContext<*> -> manager.addView(view, null)
    else -> throw IllegalArgumentException("$manager is neither a ViewGroup nor an AnkoContext")
}
