package com.zalrebex.zangj.core.contacts;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.webkit.MimeTypeMap;

import com.zalrebex.zangj.ZangiApplication;
import com.zalrebex.zangj.core.enums.FileExtensionType;
import com.zalrebex.zangj.core.manager.impl.StoragePaths;
import com.zalrebex.zangj.core.model.sms.ZangiFileInfo;
import com.zalrebex.zangj.core.model.sms.ZangiMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

/**
 * Files and bitmaps of the app's storage.
 */
public class FileUtils {
    private static final String TAG = FileUtils.class.getSimpleName();
    public static final int THUMB_SIZE = 200;
    public static Integer maxPhotoSize = 1280;
    private static final List<String> AUDIO_TYPES = Arrays.asList("mp3", "m4a", "aac", "wav", "ogg", "amr", "3gp", "flac");

    public static String getAppDirectory() {
        return StoragePaths.APP_FOLDER;
    }

    public static String getMediaDir() {
        return StoragePaths.FILES_DIR;
    }

    /**
     * Makes the app's folders that are missing.
     */
    public static void prepareStorage() {
        for (String dir : StoragePaths.ALL_DIRS) {
            new File(dir).mkdirs();
        }
    }

    public static boolean isStorageAvailable() {
        prepareStorage();
        return new File(getMediaDir()).canWrite();
    }

    /**
     * Whether the storage request's permissions (1007) are granted: none is asked for the app's own
     * folders since Android 10; before, writing to storage needs WRITE_EXTERNAL_STORAGE.
     */
    public static boolean hasStoragePermission() {
        return PermissionManager.requestPermissionWithFlag(ZangiApplication.getContext(), 1007, false, null);
    }

    /**
     * Opens the file in the app that views its type (taken from its extension).
     */
    public static void openFile(String path, Activity activity) {
        openFile(path, MimeTypeMap.getFileExtensionFromUrl(path), activity);
    }

    /**
     * A received file takes its type from the file info the sender gave.
     */
    public static void openReceivedFile(String path, ZangiFileInfo info, Activity activity) {
        openFile(path, info != null && info.getFileType() != null ? info.getFileType() : MimeTypeMap.getFileExtensionFromUrl(path), activity);
    }

    private static void openFile(String path, String extension, Activity activity) {
        if (path == null || activity == null) {
            return;
        }
        String type = extension == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(FileProvider.getUriForFile(activity, "com.zalrebex.zangj.provider", new File(path)), type != null ? type : "*/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.warning(TAG, "no app opens " + path, e);
        }
    }

    /**
     * The screen's density folder, as the sticker paths name it: "/mdpi" up to "/xxxhdpi".
     */
    public static String getScreenDensityName(Context context) {
        int dpi = context.getResources().getDisplayMetrics().densityDpi;
        if (dpi <= DisplayMetrics.DENSITY_MEDIUM) {
            return "/mdpi";
        } else if (dpi <= DisplayMetrics.DENSITY_HIGH) {
            return "/hdpi";
        } else if (dpi <= DisplayMetrics.DENSITY_XHIGH) {
            return "/xhdpi";
        } else if (dpi <= DisplayMetrics.DENSITY_XXHIGH) {
            return "/xxhdpi";
        }
        return "/xxxhdpi";
    }

    public static FileExtensionType getFileExtensionType(String fileType) {
        return fileType != null && AUDIO_TYPES.contains(fileType.toLowerCase()) ? FileExtensionType.AUDIO : FileExtensionType.OTHER;
    }

    /**
     * Whether the platform can read the file as an image.
     */
    public static boolean isSupportedImageType(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options.outWidth > 0;
    }

    public static Bitmap decodeScaledBitmap(String path, int size) throws IOException {
        return loadBitmap(path, size);
    }

    /**
     * A copy with corners rounded by the radius; radius 0 rounds it into a circle. Null for none.
     */
    public static Bitmap getRoundedBitmap(Bitmap bitmap, int radius) {
        if (bitmap == null) {
            return null;
        }
        Bitmap rounded = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        float corner = radius > 0 ? radius : Math.min(bitmap.getWidth(), bitmap.getHeight()) / 2f;
        new Canvas(rounded).drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), corner, corner, paint);
        return rounded;
    }

    public static FileExtensionType getExtensionType(String fileType) {
        return getFileExtensionType(fileType);
    }

    /**
     * Loads a background: a name without a folder comes from the app's assets, any other path
     * from storage. thumb decodes at a quarter of the size. Null when it can't be read.
     */
    public static Bitmap loadBitmap(String path, boolean thumb) {
        if (path == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = thumb ? 4 : 1;
        try (InputStream in = path.contains("/") ? new FileInputStream(path) : ZangiApplication.getContext().getAssets().open(path)) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            Logger.error(TAG, "can't load " + path, e);
            return null;
        }
    }

    /**
     * Decodes the image at path so that its longer side is about size pixels at least.
     */
    public static Bitmap loadBitmap(String path, int size) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= size) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * As loadBitmap(path, size), for callers that treat an unreadable image as an error.
     */
    public static Bitmap decodeScaled(String path, int size) throws IOException {
        Bitmap bitmap = loadBitmap(path, size);
        if (bitmap == null) {
            throw new IOException("can't decode " + path);
        }
        return bitmap;
    }

    /**
     * A copy of the bitmap with its corners rounded to radius pixels (0: square corners).
     */
    public static Bitmap roundCorners(Bitmap bitmap, int radius) {
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(result).drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), radius, radius, paint);
        return result;
    }

    /**
     * Copies from to the path to, or, for a bare name, to that name in the temporary folder
     * (ZangiMessage.getTmpFilePath()), making the folder.
     */
    public static boolean copyFile(Context context, String from, String to) throws IOException {
        File target = new File(to).isAbsolute() ? new File(to) : new File(StoragePaths.tempPath, to);
        target.getParentFile().mkdirs();
        try (InputStream in = new FileInputStream(from)) {
            copy(in, target);
            return true;
        }
    }

    /**
     * Writes what the stream holds to the file.
     */
    public static void copy(InputStream in, File to) throws IOException {
        try (OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }

    /**
     * Deletes the file; with recursive a folder with all it holds.
     */
    public static void deleteFile(String path, boolean recursive) {
        File file = new File(path);
        if (recursive) {
            deleteRecursive(file);
        } else {
            file.delete();
        }
    }

    public static void deleteRecursive(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        file.delete();
    }

    /**
     * The message's file on this device: its own path, else the copy in the temporary folder;
     * null when neither exists.
     */
    public static String getMessageFilePath(ZangiMessage message) {
        for (String path : new String[]{message.getFilePath(), message.getTmpFilePath()}) {
            if (path != null && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    /**
     * The bitmap shrunk by the factor (at least one pixel a side).
     */
    public static Bitmap resizeBitmap(Bitmap bitmap, int factor) {
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, bitmap.getWidth() / factor),
                Math.max(1, bitmap.getHeight() / factor), true);
    }

    /**
     * The bitmap scaled so that its longer side is size density-independent pixels.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int size, Context context) {
        float scale = size * context.getResources().getDisplayMetrics().density
                / Math.max(bitmap.getWidth(), bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }

    /**
     * Writes the bitmap as a JPEG at path, making its folder.
     */
    public static void saveBitmap(String path, Bitmap bitmap) throws IOException {
        File file = new File(path);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }
}
