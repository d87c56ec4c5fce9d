package com.zalrebex.zangj.screens.images;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * The decoded images of the screens, kept in memory by key, the least recently used dropped first
 * once they outgrow the size given in bytes.
 */
public class ImageCache {
    private final LruCache<String, Bitmap> bitmaps;

    public ImageCache(int maxBytes) {
        bitmaps = new LruCache<String, Bitmap>(Math.max(1, maxBytes)) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
    }

    public Bitmap get(String key) {
        return key == null ? null : bitmaps.get(key);
    }

    public void put(String key, Bitmap bitmap) {
        if (key != null && bitmap != null) {
            bitmaps.put(key, bitmap);
        }
    }

    public void removeFromCache(String key) {
        if (key != null) {
            bitmaps.remove(key);
        }
    }

    /**
     * A group's avatar is kept under its room id.
     */
    public void clearRoomAvatar(String roomId) {
        removeFromCache(roomId);
    }

    public void clearCache() {
        bitmaps.evictAll();
    }
}
