package com.zalrebex.zangj.screens.avatar;

import android.app.Activity;

/**
 * The avatar loader of the long lists (recents, contacts), which pause it while they fling.
 */
public class AvatarLoader extends AvatarInitialLoader {

    public AvatarLoader(Activity activity, int defaultRes) {
        super(activity, defaultRes);
    }

    public static AvatarLoader create(Activity activity, int sizePx, int defaultRes) {
        return new AvatarLoader(activity, defaultRes);
    }

    public static AvatarLoader getInstance(Activity activity, int sizePx, int defaultRes) {
        return create(activity, sizePx, defaultRes);
    }
}
