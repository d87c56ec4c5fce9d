package com.zalrebex.zangj.screens.sms;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zalrebex.zangj.ZangiEngine2;
import com.zalrebex.zangj.ZangiMainApplication;
import com.zalrebex.zangj.core.contacts.FeatureFlags;
import com.zalrebex.zangj.core.model.sms.Conversation;
import com.zalrebex.zangj.screens.ScreenHolder;
import com.zalrebex.zangj.screens.sms.gallery.ZangiFileGalleryActivity;

/**
 * Picks a chat background in the app's gallery. An empty FeatureFlags.USER_INDIVIDUAL_BACKGROUND
 * (the chat settings' value) sets the background of every chat: the picked picture becomes
 * DEFAULT_BACKGROUND_PATH, the default background is loaded again and the open chat redraws. A
 * chat's jid there (contact info's value) sets that chat's own background.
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
            String jid = getIntent().getStringExtra(FeatureFlags.USER_INDIVIDUAL_BACKGROUND);
            if (jid == null || jid.isEmpty()) {
                ZangiEngine2.getInstance().getAccountService().putSetting("DEFAULT_BACKGROUND_PATH", data.getStringExtra("com.zalrebex.zangj.PHOTO_URI"));
                ZangiMainApplication.loadDefaultBackgroundRunnable();
                ScreenHolder.ChatNavigator.refresh();
            } else {
                Conversation conversation = ZangiEngine2.getInstance().getAccountService().getConversation(jid);
                if (conversation == null) {
                    conversation = new Conversation();
                    conversation.setConversationJid(jid);
                }
                String previous = conversation.getBackgroundPath();
                conversation.setBackgroundPath(data.getStringExtra("com.zalrebex.zangj.PHOTO_URI"));
                ZangiEngine2.getInstance().getAccountService().saveConversation(conversation);
                ZangiMainApplication.updateChatBackground(conversation, previous, null);
            }
            setResult(RESULT_OK);
        }
        finish();
    }
}
