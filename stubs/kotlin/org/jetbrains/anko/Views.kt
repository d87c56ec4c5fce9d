// Stand-in for Anko's view DSL (not served): builds real Android views, adds them to the enclosing
// layout (or AnkoContext) and runs the init block on them.
package org.jetbrains.anko

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import org.jetbrains.anko.a.a_2.addView
import org.jetbrains.anko.a.a_2.contextOf
import org.jetbrains.anko.a.a_2.wrapContextIfNeeded
import org.jetbrains.anko.a_2.IMAGE_VIEW
import org.jetbrains.anko.a_2.PROGRESS_BAR
import org.jetbrains.anko.a_2.TEXT_VIEW
import org.jetbrains.anko.b_2.LINEAR_LAYOUT
import org.jetbrains.anko.b_2.RELATIVE_LAYOUT

class ViewFactory<out T : View>(private val create: (Context) -> T) {
    @JvmName("a")
    fun create(context: Context): T = create.invoke(context)
}

fun <T : View> ViewManager.ankoView(factory: ViewFactory<T>, init: T.() -> Unit): T {
    val view = factory.create(wrapContextIfNeeded(contextOf(this), 0))
    view.init()
    addView(this, view)
    return view
}

fun <T : View, P : ViewGroup.LayoutParams> T.withParams(params: P, init: P.() -> Unit): T {
    params.init()
    layoutParams = params
    return this
}

open class _LinearLayout(context: Context) : LinearLayout(context) {
    fun <T : View> T.lparams(width: Int = wrapContent, height: Int = wrapContent,
                             init: LinearLayout.LayoutParams.() -> Unit = {}): T =
            withParams(LinearLayout.LayoutParams(width, height), init)
}

open class _RelativeLayout(context: Context) : RelativeLayout(context) {
    fun <T : View> T.lparams(width: Int = wrapContent, height: Int = wrapContent,
                             init: RelativeLayout.LayoutParams.() -> Unit = {}): T =
            withParams(RelativeLayout.LayoutParams(width, height), init)
}

fun RelativeLayout.LayoutParams.alignParentStart() = addRule(RelativeLayout.ALIGN_PARENT_START)
fun RelativeLayout.LayoutParams.alignParentEnd() = addRule(RelativeLayout.ALIGN_PARENT_END)
fun RelativeLayout.LayoutParams.centerVertically() = addRule(RelativeLayout.CENTER_VERTICAL)
fun RelativeLayout.LayoutParams.below(id: Int) = addRule(RelativeLayout.BELOW, id)
/**
 * Unlike Anko, which throws an AnkoException when the view's id is View.NO_ID, this stub passes
 * the id on unchecked, so a view without an id gives the rule an anchor of NO_ID.
 */
fun RelativeLayout.LayoutParams.endOf(view: View) = addRule(RelativeLayout.END_OF, view.id)
fun RelativeLayout.LayoutParams.alignTop(id: Int) = addRule(RelativeLayout.ALIGN_TOP, id)
fun RelativeLayout.LayoutParams.alignBottom(id: Int) = addRule(RelativeLayout.ALIGN_BOTTOM, id)

fun Context.linearLayout(init: _LinearLayout.() -> Unit): _LinearLayout {
    val view = LINEAR_LAYOUT.create(this)
    view.init()
    return view
}

fun ViewManager.linearLayout(init: _LinearLayout.() -> Unit) = ankoView(LINEAR_LAYOUT, init)
fun ViewManager.relativeLayout(init: _RelativeLayout.() -> Unit) = ankoView(RELATIVE_LAYOUT, init)
fun ViewManager.textView(init: TextView.() -> Unit) = ankoView(TEXT_VIEW, init)
fun ViewManager.imageView(init: ImageView.() -> Unit = {}) = ankoView(IMAGE_VIEW, init)
fun ViewManager.progressBar(init: ProgressBar.() -> Unit) = ankoView(PROGRESS_BAR, init)
fun ViewManager.editText(init: EditText.() -> Unit) = ankoView(ViewFactory { EditText(it) }, init)
fun ViewManager.checkBox(init: CheckBox.() -> Unit) = ankoView(ViewFactory { CheckBox(it) }, init)

/** Runs f on the main thread: now when called there, else posted to it. */
fun Context.runOnUiThread(f: Context.() -> Unit) {
    if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) f()
    else android.os.Handler(android.os.Looper.getMainLooper()).post { f() }
}
