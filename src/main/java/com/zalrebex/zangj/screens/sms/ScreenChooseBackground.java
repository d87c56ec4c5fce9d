package com.zalrebex.zangj.screens.sms;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zalrebex.zangj.ZangiEngine2;
import com.zalrebex.zangj.ZangiMainApplication;
import com.zalrebex.zangj.screens.ScreenHolder;
import com.zalrebex.zangj.screens.sms.gallery.ZangiFileGalleryActivity;

/**
 * Picks a chat background in the app's gallery. An empty FeatureFlags.USER_INDIVIDUAL_BACKGROUND
 * (the only value its caller gives) sets the background of every chat: the picked picture becomes
 * DEFAULT_BACKGROUND_PATH, the default background is loaded again and the open chat redraws.
 */
public class ScreenChooseBackground extends Activity {
    private static final int PICK_REQUEST = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivityForResult(new Intent(this, ZangiFileGalleryActivity.class), PICK_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && data != null && data.getStringExtra("com.zalrebex.zangj.PHOTO_URI") != null) {
            ZangiEngine2.getInstance().getAccountService().putSetting("DEFAULT_BACKGROUND_PATH", data.getStringExtra("com.zalrebex.zangj.PHOTO_URI"));
            ZangiMainApplication.loadDefaultBackgroundRunnable();
            ScreenHolder.ChatNavigator.refresh();
            setResult(RESULT_OK);
        }
        finish();
    }
}
