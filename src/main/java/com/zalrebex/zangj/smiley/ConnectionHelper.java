package com.zalrebex.zangj.smiley;

import com.zalrebex.zangj.R;
import com.zalrebex.zangj.ZangiEngine2;

/**
 * Tells the user, over the activity in front, that the app is not connected yet.
 */
public class ConnectionHelper {

    public static void showConnectionDialog(boolean cancelable) {
        DialogHelper.showMessage(ZangiEngine2.getInstance().getCurrentActivity(), R.string.not_connected, cancelable);
    }
}
