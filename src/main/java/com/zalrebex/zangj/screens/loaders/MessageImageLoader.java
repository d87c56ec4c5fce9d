package com.zalrebex.zangj.screens.loaders;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zalrebex.zangj.core.model.sms.ZangiMessage;
import com.zalrebex.zangj.screens.images.ImageLoader;

/**
 * The preview of an image or video message, else its file; cached under the message's id, which
 * the cache is told to drop when the message goes.
 */
public class MessageImageLoader extends ImageLoader {

    public MessageImageLoader(Context context) {
        super(context, true);
    }

    @Override
    protected String keyOf(Object message) {
        return ((ZangiMessage) message).getMsgId();
    }

    @Override
    protected Bitmap decodeImage(Object data) {
        ZangiMessage message = (ZangiMessage) data;
        Bitmap bitmap = BitmapFactory.decodeFile(message.getThumbPath());
        return bitmap != null ? bitmap : BitmapFactory.decodeFile(message.getFilePath());
    }
}
