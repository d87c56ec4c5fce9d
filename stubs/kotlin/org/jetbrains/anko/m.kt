// Stand-in for Anko's layout sizes (not served); m.a() and m.b() are the obfuscated names the Java views call.
@file:JvmName("m")

package org.jetbrains.anko

import android.view.ViewGroup

val matchParent: Int
    @JvmName("a") get() = ViewGroup.LayoutParams.MATCH_PARENT

val wrapContent: Int
    @JvmName("b") get() = ViewGroup.LayoutParams.WRAP_CONTENT
