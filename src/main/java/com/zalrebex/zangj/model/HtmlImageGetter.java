package com.zalrebex.zangj.model;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Html;

import com.zalrebex.zangj.smiley.DimensionUtils;

public class HtmlImageGetter implements Html.ImageGetter {
	
	/**
	 * Both sizes are converted from dp once, when the class loads.
	 */
	private static int largeSize = DimensionUtils.dpToPx(28);
	private static int smallSize = DimensionUtils.dpToPx(22);
	private Resources resources;
	private boolean smallIcons;
    
    public HtmlImageGetter(Resources resources, boolean small) {
    	this.resources = resources;
    	smallIcons = small;
    }

	@Override
	public Drawable getDrawable(String source) {
        // Source is looked up as a drawable name in the com.zalrebex.zangj package. An unknown name
        // gives id 0, for which null is returned.
        int id = resources.getIdentifier(source, "drawable", "com.zalrebex.zangj");
        if (id == 0) {
            return null;
        }
        Drawable d = resources.getDrawable(id);
    	// Bounds must be set, or Html lays out the image with zero size.
    	if (smallIcons) {
    		d.setBounds(0, 0, smallSize, smallSize);
    	} else {
    		d.setBounds(0, 0, largeSize, largeSize);
    	}
        return d;
	}

}
