// Stand-in for Anko's dimensions (not served); o.a(Context, value) is the obfuscated dip the Java views call.
@file:JvmName("o")

package org.jetbrains.anko

import android.content.Context
import android.view.View

@JvmName("a")
fun Context.dip(value: Int): Int = (value * resources.displayMetrics.density).toInt()

@JvmName("a")
fun Context.dip(value: Float): Int = (value * resources.displayMetrics.density).toInt()

fun View.dip(value: Int): Int = context.dip(value)

fun View.dimen(resource: Int): Int = resources.getDimensionPixelSize(resource)
