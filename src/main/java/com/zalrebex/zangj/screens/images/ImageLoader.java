package com.zalrebex.zangj.screens.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.widget.ImageView;

import com.zalrebex.zangj.ZangiApplication;

/**
 * Shows images in views: from the shared memory cache when it holds them, else the default picture
 * while a subclass decodes the image on the app's executor. A view that was bound to other data
 * meanwhile keeps its new image.
 */
public abstract class ImageLoader {
    private static ImageCache cache;
    private static final Handler uiHandler = new Handler(Looper.getMainLooper());

    protected final Context context;
    private final boolean cached;
    private volatile boolean pauseWork;

    /**
     * @param cached whether the decoded images go to the shared cache
     */
    public ImageLoader(Context context, boolean cached) {
        this.context = context;
        this.cached = cached;
    }

    /**
     * Makes the shared cache, sized to this fraction of the memory the app may use; once per
     * process.
     */
    public static synchronized void setBackgroundDim(FragmentManager fragmentManager, float memoryFraction) {
        if (cache == null) {
            cache = new ImageCache((int) (Runtime.getRuntime().maxMemory() * memoryFraction));
        }
    }

    public static synchronized ImageCache getCache() {
        return cache;
    }

    public static ImageCache getInstance() {
        setBackgroundDim(null, 0.05f);
        return getCache();
    }

    protected abstract Bitmap decodeImage(Object data);

    /**
     * The key the data's image is cached under.
     */
    protected String keyOf(Object data) {
        return String.valueOf(data);
    }

    /**
     * While paused (a list flinging), images are not decoded; views show the default picture.
     */
    public void setPauseWork(boolean pause) {
        pauseWork = pause;
    }

    public void loadImage(final Object data, final ImageView view, final int defaultRes) {
        final String key = keyOf(data);
        view.setTag(key);
        Bitmap bitmap = cached && getCache() != null ? getCache().get(key) : null;
        if (bitmap != null) {
            view.setImageBitmap(bitmap);
            return;
        }
        if (defaultRes != 0) {
            view.setImageResource(defaultRes);
        }
        if (data == null || pauseWork) {
            return;
        }
        ZangiApplication.getMainExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap decoded = decodeImage(data);
                if (decoded == null) {
                    return;
                }
                if (cached && getCache() != null) {
                    getCache().put(key, decoded);
                }
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (key.equals(view.getTag())) {
                            view.setImageBitmap(decoded);
                        }
                    }
                });
            }
        });
    }
}
