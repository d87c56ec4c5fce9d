package com.zalrebex.zangj.screens.sms;

import com.zalrebex.zangj.AbstractZangiActivity;
import com.zalrebex.zangj.ZangiEngine;
import com.zalrebex.zangj.core.transfer.TransferManager;

/**
 * Base of the app's own screens. ActivityLifecycleTracker counts the activities that extend it
 * to tell whether the app is in the foreground.
 */
public abstract class AppModeNotifierActivity extends AbstractZangiActivity {

    /**
     * The height of the system status bar in pixels, 0 when the platform doesn't name one.
     */
    public int getStatusBarHeight() {
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? getResources().getDimensionPixelSize(resourceId) : 0;
    }

    public TransferManager getZangiStickerService() {
        return ZangiEngine.getInstance().getTransferManager();
    }
}
