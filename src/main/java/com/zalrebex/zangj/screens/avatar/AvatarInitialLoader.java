/*
 * Produces round avatars for three kinds of data: a Uri, a number string or a contact. The
 * ImageLoader base caches each result under keyOf and calls decodeImage on its executor. A number
 * first tries the profile picture stored for it, then looks up the contact the message service has
 * for that number and takes the contact path. A contact tries its phone-book photo, then its
 * stored profile picture, then drawn initials, so that path ends with a drawn bitmap at worst.
 * Every public load method ends in the base loadImage.
 */
package com.zalrebex.zangj.screens.avatar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.ImageView;

import com.zalrebex.zangj.ZangiEngine;
import com.zalrebex.zangj.ZangiEngine2;
import com.zalrebex.zangj.core.contacts.PhoneContacts;
import com.zalrebex.zangj.core.manager.impl.ProfileNameUtils;
import com.zalrebex.zangj.core.model.contact.ZangiContact;
import com.zalrebex.zangj.screens.images.ImageLoader;
import com.zalrebex.zangj.smiley.DimensionUtils;

import java.io.InputStream;

/**
 * Round avatars of people: a picture by its uri, the profile picture stored for a number, a
 * contact's phone-book photo or profile picture, else the initials of the contact's name; the
 * default picture while none is ready.
 */
public class AvatarInitialLoader extends ImageLoader {
    private final int defaultRes;

    public AvatarInitialLoader(Context context, int defaultRes) {
        // True sends every decoded avatar to the shared cache.
        super(context, true);
        this.defaultRes = defaultRes;
    }

    /**
     * These load methods differ only in name and argument type, and each passes straight to the
     * base loader.
     */
    public void load(String number, ImageView view, int defaultRes) {
        loadImage(number, view, defaultRes);
    }

    public void loadNumberAvatar(String number, ImageView view, int defaultRes) {
        loadImage(number, view, defaultRes);
    }

    public void loadAvatarByNumber(String number, ImageView view, int defaultRes) {
        loadImage(number, view, defaultRes);
    }

    public void loadContactAvatar(ZangiContact contact, ImageView view, int defaultRes) {
        loadImage(contact, view, defaultRes);
    }

    public void loadUriAvatar(Uri uri, ImageView view, int defaultRes) {
        loadImage(uri, view, defaultRes);
    }

    public void loadAvatarFromUri(Uri uri, ImageView view, int defaultRes) {
        loadImage(uri, view, defaultRes);
    }

    public void loadImage(Uri uri, ImageView view, int defaultRes) {
        // The cast to Object selects the base loadImage(Object, ...) rather than this Uri
        // overload, which would otherwise call itself without end.
        loadImage((Object) uri, view, defaultRes);
    }

    @Override
    protected String keyOf(Object data) {
        // The "contact:" prefix keeps a contact's key apart from a number's or a uri's plain
        // string form. A contact with a null external id gets "contact:null", so all such contacts
        // share one cache entry.
        return data instanceof ZangiContact ? "contact:" + ((ZangiContact) data).getExtId() : String.valueOf(data);
    }

    @Override
    protected Bitmap decodeImage(Object data) {
        Bitmap bitmap = null;
        if (data instanceof Uri) {
            // The try-with-resources block closes the stream. A failed open or decode is caught
            // and leaves bitmap null.
            try (InputStream in = context.getContentResolver().openInputStream((Uri) data)) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                bitmap = null;
            }
        } else if (data instanceof ZangiContact) {
            // the phone book's photo, else the avatar of the contact's stored profile, else the initials
            ZangiContact contact = (ZangiContact) data;
            // The phone-book photo is looked up by external id, so a contact without one skips
            // straight to the profile picture.
            if (contact.getExtId() != null) {
                bitmap = ((ZangiEngine) ZangiEngine.getInstance2()).loadContactPhoto(context, contact.getExtId());
            }
            // The profile is refreshed first because its picture suffix is read on the next line.
            PhoneContacts.refreshContactProfile(contact);
            if (bitmap == null && ProfileNameUtils.getInstance().hasAvatar(contact.getPpUriSuffix(), true)) {
                bitmap = BitmapFactory.decodeFile(ProfileNameUtils.avatarPath(contact.getPpUriSuffix(), true));
            }
            if (bitmap == null) {
                // Initials are colour-picked by external id, or by 0 when there is none. For
                // example, id 8 gives 8 % 6 = 2, the third colour.
                bitmap = new AvatarGenerator(context, true).drawAvatar(contact.getFirstName(), contact.getLastName(), contact.getExtId() == null ? 0 : contact.getExtId());
            }
        } else if (data instanceof String) {
            // A string is taken as a number whose stored profile picture is tried first.
            if (ProfileNameUtils.getInstance().hasAvatar((String) data, true)) {
                bitmap = BitmapFactory.decodeFile(ProfileNameUtils.avatarPath((String) data, true));
            }
            if (bitmap == null) {
                ZangiContact contact = ZangiEngine2.getInstance().getMessageService().getContactByNumber((String) data);
                // This returns early because the recursive call has already rounded its result.
                // With no contact for the number it returns null, and the default picture stays.
                return contact == null ? null : decodeImage(contact);
            }
        }
        return DimensionUtils.makeCircle(bitmap);
    }
}
