/*
 * Shows the first frame of a gallery video as a small picture. loadThumbnail passes the video's
 * path to the inherited loadImage, which hands that path to decodeImage. defaultRes is passed
 * along unchanged to loadImage.
 */
package com.zalrebex.zangj.screens.loaders;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.zalrebex.zangj.screens.images.ImageLoader;
import com.zalrebex.zangj.screens.sms.gallery.model.VideoEntry;

/**
 * The first frame of a video of the gallery, as a small picture.
 */
public class AlbumThumbnailLoader extends ImageLoader {

    public AlbumThumbnailLoader(Context context) {
        super(context, true);
    }

    public void loadThumbnail(VideoEntry video, ImageView view, int defaultRes) {
        loadImage(video.path, view, defaultRes);
    }

    @Override
    protected Bitmap decodeImage(Object path) {
        // The path arrives as an Object, so String.valueOf turns it into text. ThumbnailUtils
        // returns null when it cannot get a frame from the file.
        return ThumbnailUtils.createVideoThumbnail(String.valueOf(path), MediaStore.Images.Thumbnails.MINI_KIND);
    }
}
