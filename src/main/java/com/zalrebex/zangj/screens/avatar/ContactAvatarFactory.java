package com.zalrebex.zangj.screens.avatar;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * The initials avatar of a contact as a drawable, for the notifications.
 */
public class ContactAvatarFactory extends AvatarGenerator {

    public ContactAvatarFactory(Context context, boolean round) {
        super(context, round);
    }

    public Drawable createAvatar(String firstName, String lastName, long id) {
        return new BitmapDrawable(context.getResources(), drawAvatar(firstName, lastName, id));
    }
}
