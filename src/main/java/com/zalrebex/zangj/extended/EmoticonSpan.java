package com.zalrebex.zangj.extended;

import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

/**
 * A smiley drawn in text; its source is the token it stands for, such as ":)".
 */
public class EmoticonSpan extends ImageSpan {

    public EmoticonSpan(Drawable drawable, String token) {
        super(drawable, token);
    }
}
