/*
 * Callback that hands over a loaded bitmap together with the link preview it belongs to.
 */
package com.zalrebex.zangj.core.model.sms.bitmap;

import android.graphics.Bitmap;

import com.zalrebex.zangj.core.model.sms.links.LinkPreview;

public interface BitmapLoadListener {
	void onBitmapLoaded(LinkPreview link, Bitmap bitmap);
}
