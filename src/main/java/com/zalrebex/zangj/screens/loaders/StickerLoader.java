/*
 * Decodes sticker pictures from their files for the inherited ImageLoader, which passes each file
 * path to decodeImage.
 */
package com.zalrebex.zangj.screens.loaders;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zalrebex.zangj.screens.images.ImageLoader;

/**
 * Stickers from their files.
 */
public class StickerLoader extends ImageLoader {

    public StickerLoader(Context context) {
        super(context, true);
    }

    @Override
    protected Bitmap decodeImage(Object path) {
        // BitmapFactory returns null when the file is missing or cannot be decoded.
        return BitmapFactory.decodeFile(String.valueOf(path));
    }
}
