// Stand-in for Anko's padding properties (not served); n.a/b/c/d are the obfuscated setters the Java views call.
@file:JvmName("n")

package org.jetbrains.anko

import android.view.View

var View.leftPadding: Int
    get() = paddingLeft
    @JvmName("a") set(value) = setPadding(value, paddingTop, paddingRight, paddingBottom)

var View.topPadding: Int
    get() = paddingTop
    @JvmName("b") set(value) = setPadding(paddingLeft, value, paddingRight, paddingBottom)

var View.rightPadding: Int
    get() = paddingRight
    @JvmName("c") set(value) = setPadding(paddingLeft, paddingTop, value, paddingBottom)

var View.bottomPadding: Int
    get() = paddingBottom
    @JvmName("d") set(value) = setPadding(paddingLeft, paddingTop, paddingRight, value)
