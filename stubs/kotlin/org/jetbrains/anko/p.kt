// Stand-in for Anko's view properties (not served); p.a and p.b are the obfuscated setters the Java views call.
@file:JvmName("p")

package org.jetbrains.anko

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView

var TextView.singleLine: Boolean
    get() = maxLines == 1
    @JvmName("a") set(value) = setSingleLine(value)

var TextView.textColor: Int
    get() = currentTextColor
    @JvmName("a") set(value) = setTextColor(value)

var View.backgroundColor: Int
    get() = (background as? ColorDrawable)?.color ?: Color.TRANSPARENT
    @JvmName("a") set(value) = setBackgroundColor(value)

/** Write-only: a view doesn't keep the resource id of its background. */
var View.backgroundResource: Int
    get() = throw UnsupportedOperationException("backgroundResource can only be set")
    @JvmName("b") set(value) = setBackgroundResource(value)

/** Write-only: an image view doesn't keep the resource id of its image. */
var ImageView.imageResource: Int
    get() = throw UnsupportedOperationException("imageResource can only be set")
    set(value) = setImageResource(value)
