package com.zalrebex.zangj.callbacks;

import android.graphics.Bitmap;

/**
 * Told when the chat background has been loaded.
 */
public interface ChatBackgroundCallback {
    void onLoaded(Bitmap bitmap);
}
