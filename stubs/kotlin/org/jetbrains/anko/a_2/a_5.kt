// Stand-in for Anko's view factories (not served), under the obfuscated names that the Java views call.
@file:JvmName("a_5")

package org.jetbrains.anko.a_2

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import org.jetbrains.anko.ViewFactory

val VIEW: ViewFactory<View> = ViewFactory { View(it) }
    @JvmName("a") get

val IMAGE_VIEW: ViewFactory<ImageView> = ViewFactory { ImageView(it) }
    @JvmName("d") get

val PROGRESS_BAR: ViewFactory<ProgressBar> = ViewFactory { ProgressBar(it) }
    @JvmName("e") get

val TEXT_VIEW: ViewFactory<TextView> = ViewFactory { TextView(it) }
    @JvmName("f") get
