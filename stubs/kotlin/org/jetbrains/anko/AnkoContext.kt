// Stand-in for Anko (org.jetbrains.anko, not served): a component that builds its views into an AnkoContext.
package org.jetbrains.anko

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager

interface AnkoComponent<in T> {
    fun createView(ui: AnkoContext<T>): View
}

/** The place that a component's root view goes to. */
interface AnkoContext<out T> : ViewManager {
    val ctx: Context
    val owner: T
}

/** Holds the one root view; with setContentView, it becomes the activity's content. */
class AnkoContextImpl<T>(override val ctx: Context, override val owner: T,
                         private val setContentView: Boolean) : AnkoContext<T> {
    var view: View? = null
        private set

    override fun addView(view: View?, params: ViewGroup.LayoutParams?) {
        if (view == null) return
        check(this.view == null) { "$owner has a root view already" }
        this.view = view
        if (params != null) view.layoutParams = params
        if (setContentView) (ctx as Activity).setContentView(view)
    }

    override fun updateViewLayout(view: View, params: ViewGroup.LayoutParams) {
        view.layoutParams = params
    }

    override fun removeView(view: View) {
        if (this.view === view) this.view = null
    }
}

fun <T : Activity> AnkoComponent<T>.setContentView(activity: T): View =
        createView(AnkoContextImpl(activity, activity, true))
