/*
 * Opens the system content picker for images, then copies the chosen stream into a new file under
 * FILES_DIR. It returns that file's path with RESULT_OK. A cancel, a missing URI or a failed copy
 * finishes without setting a result, so the caller sees RESULT_CANCELED.
 */
package com.zalrebex.zangj.screens.sms.gallery;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zalrebex.zangj.core.contacts.Logger;
import com.zalrebex.zangj.core.manager.impl.StoragePaths;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Picks a picture from the device's pictures (the system's picker) and returns a copy of it in the
 * app's files folder as the path "com.zalrebex.zangj.PHOTO_URI", for the destination the caller
 * named ("DESTINATION_ENUM_KEY").
 */
public class ZangiFileGalleryActivity extends Activity {
    private static final String TAG = ZangiFileGalleryActivity.class.getSimpleName();
    private static final int PICK_REQUEST = 1;
    /**
     * Held so finishInstance can close the picker from elsewhere; cleared in onDestroy only while
     * it still refers to this instance.
     */
    private static Activity sInstance;

    public static void finishInstance() {
        if (sInstance != null) {
            sInstance.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sInstance = this;
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        pick.setType("image/*");
        startActivityForResult(pick, PICK_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            File folder = new File(StoragePaths.FILES_DIR);
            folder.mkdirs();
            // Named by the time in milliseconds and always given .jpg, whatever format the picked
            // image has.
            File picture = new File(folder, "picked" + System.currentTimeMillis() + ".jpg");
            try (InputStream in = getContentResolver().openInputStream(data.getData());
                 OutputStream out = new FileOutputStream(picture)) {
                byte[] buffer = new byte[8192];
                // read returns -1 at the end of the stream, which ends the copy.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                // Set only after the whole copy succeeded; an exception skips it.
                setResult(RESULT_OK, new Intent().putExtra("com.zalrebex.zangj.PHOTO_URI", picture.getPath()));
            } catch (IOException e) {
                Logger.error(TAG, "can't copy the picture", e);
            }
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (sInstance == this) {
            sInstance = null;
        }
    }
}
