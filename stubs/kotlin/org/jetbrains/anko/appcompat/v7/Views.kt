// Stand-in for Anko's appcompat-v7 views (not served): builds a real SwitchCompat.
package org.jetbrains.anko.appcompat.v7

import android.support.v7.widget.SwitchCompat
import android.view.ViewManager
import org.jetbrains.anko.ViewFactory
import org.jetbrains.anko.ankoView

fun ViewManager.switchCompat(init: SwitchCompat.() -> Unit) = ankoView(ViewFactory { SwitchCompat(it) }, init)
