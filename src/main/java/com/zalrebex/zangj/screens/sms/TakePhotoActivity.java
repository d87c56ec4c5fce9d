/*
 * Launches the camera app for a photo or, when the caller passes "video", a video, writing to a
 * new file under FILES_DIR. On return, it builds an image or video message for the messaging
 * service's current conversation and sends it. A cancel, an empty or missing file, or no open
 * conversation deletes the file and reports RESULT_CANCELED. The activity finishes either way.
 */
package com.zalrebex.zangj.screens.sms;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.zalrebex.zangj.ZangiEngine2;
import com.zalrebex.zangj.core.manager.impl.MessagingService;
import com.zalrebex.zangj.core.manager.impl.StoragePaths;
import com.zalrebex.zangj.core.model.sms.Conversation;
import com.zalrebex.zangj.core.model.sms.ZangiMessage;

import java.io.File;

/**
 * Takes a photo or a video ("capture_from_camera") with the device's camera app and sends it into
 * the open chat itself: the chat's host does not act on this request's result.
 */
public class TakePhotoActivity extends Activity {
    private static final int CAPTURE_REQUEST = 1;
    /**
     * The running instance, returned by getInstance; onDestroy clears it only while it still
     * points at this object, so a newer instance stays registered.
     */
    private static Activity sInstance;
    private File output;
    private boolean video;

    public static Activity getInstance() {
        return sInstance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sInstance = this;
        video = "video".equals(getIntent().getStringExtra("capture_from_camera"));
        File folder = new File(StoragePaths.FILES_DIR);
        folder.mkdirs();
        // Named by the current time in milliseconds, with .mp4 or .jpg.
        output = new File(folder, System.currentTimeMillis() + (video ? ".mp4" : ".jpg"));
        Intent capture = new Intent(video ? MediaStore.ACTION_VIDEO_CAPTURE : MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera app writes through a content URI from the app's FileProvider; the flag added
        // below grants it write access to that URI.
        capture.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, "com.zalrebex.zangj.provider", output));
        // The caller's quality value is passed on, or 1 when the caller gives none.
        capture.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, getIntent().getIntExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1));
        capture.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(capture, CAPTURE_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Conversation conversation = MessagingService.getInstance().getConversation();
        // File.length() is 0 for a file that was never written, so an OK result from a camera app
        // that saved nothing is treated as a cancel.
        if (resultCode == RESULT_OK && output.length() > 0 && conversation != null) {
            String name = conversation.getName();
            ZangiMessage message = video
                    ? MessagingService.createVideoMessage(conversation.getJid(), output.getPath(), name, conversation.isGroup())
                    : MessagingService.createImageMessage(conversation.getJid(), output.getPath(), name, conversation.isGroup());
            ZangiEngine2.getInstance().getMessagingService().sendMediaMessage(message);
            setResult(RESULT_OK);
        } else {
            output.delete();
            setResult(RESULT_CANCELED);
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
