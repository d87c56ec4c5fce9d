/*
 * Loads a group's avatar from the file avatar.png in that group's folder, rounds it and caches it
 * under the uid's string form.
 */
package com.zalrebex.zangj.screens.avatar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.zalrebex.zangj.core.manager.impl.StoragePaths;
import com.zalrebex.zangj.screens.images.ImageLoader;
import com.zalrebex.zangj.smiley.DimensionUtils;

/**
 * Round group avatars, from the group's stored avatar.png; cached under the group's uid.
 */
public class GroupAvatarLoader extends ImageLoader {

    public GroupAvatarLoader(Context context, int defaultRes) {
        super(context, true);
    }

    public void loadGroupAvatar(String groupUid, ImageView view, int defaultRes) {
        loadImage(groupUid, view, defaultRes);
    }

    @Override
    protected Bitmap decodeImage(Object groupUid) {
        // For uid "g1" the path is GROUP_IMAGES_DIR + "g1/avatar.png", so the directory constant
        // must end with a separator.
        return DimensionUtils.makeCircle(BitmapFactory.decodeFile(StoragePaths.GROUP_IMAGES_DIR + groupUid + "/avatar.png"));
    }
}
