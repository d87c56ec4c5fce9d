// Stand-in for Anko's view-group factories (not served), under the obfuscated names that the Java views call.
@file:JvmName("a_5")

package org.jetbrains.anko.b_2

import org.jetbrains.anko.ViewFactory
import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko._RelativeLayout

val LINEAR_LAYOUT: ViewFactory<_LinearLayout> = ViewFactory { _LinearLayout(it) }
    @JvmName("a") get

val RELATIVE_LAYOUT: ViewFactory<_RelativeLayout> = ViewFactory { _RelativeLayout(it) }
    @JvmName("b") get
