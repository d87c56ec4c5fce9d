/*
 * Shows incoming messages of one chat in a layout built in code, and sends a typed reply to the
 * chat of the last message shown. The launching intent and every intent passed to onNewIntent each
 * name one message by id. That message's text is appended, and its chat is stored as
 * CURRENT_JID_FROM_QUICK_CHAT. onDestroy empties that setting and clears the static open flag.
 */
package com.zalrebex.zangj.screens.sms;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrebex.zangj.R;
import com.zalrebex.zangj.ZangiEngine2;
import com.zalrebex.zangj.core.contacts.FeatureFlags;
import com.zalrebex.zangj.core.model.sms.ZangiMessage;

/**
 * The quick-chat popup: the messages that arrived in one chat while the app was in the background
 * ("com.zalrebex.zangj.QUICK_SMS_VALUE" names each by id) and a field to reply without opening
 * the app. While it is open, UnreadSmsReceiver hands it only messages of its chat.
 */
public class QuickChatActivity extends Activity {
    /**
     * Static, so other code can check it without a reference to the activity; true from onCreate
     * until onDestroy.
     */
    public static boolean isQuickChatOpened;
    private TextView messagesText;
    private EditText replyField;
    /**
     * The message shown last; its chat and group flag decide where a reply goes.
     */
    private ZangiMessage lastMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        messagesText = new TextView(this);
        replyField = new EditText(this);
        replyField.setId(R.id.message_input);
        Button send = new Button(this);
        send.setId(R.id.send_button);
        send.setText(R.string.send_message);
        send.setOnClickListener(v -> reply());
        layout.addView(messagesText);
        layout.addView(replyField);
        layout.addView(send);
        setContentView(layout);
        isQuickChatOpened = true;
        showMessage(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        showMessage(intent);
    }

    /**
     * An id that resolves to no message leaves the text, the stored chat and lastMessage
     * unchanged. The first text is appended bare; each later one starts on a new line.
     */
    private void showMessage(Intent intent) {
        ZangiMessage message = ZangiEngine2.getInstance().getAccountService().getMessage(intent.getStringExtra("com.zalrebex.zangj.QUICK_SMS_VALUE"));
        if (message == null) {
            return;
        }
        lastMessage = message;
        ZangiEngine2.getInstance().getConnectionService().setString(FeatureFlags.CURRENT_JID_FROM_QUICK_CHAT, message.getChat(), true);
        messagesText.append((messagesText.length() > 0 ? "\n" : "") + message.getMsg());
    }

    private void reply() {
        String text = replyField.getText().toString().trim();
        // Blank or whitespace-only text, or no message shown yet, sends nothing, but the popup
        // still closes below.
        if (lastMessage != null && !text.isEmpty()) {
            ZangiEngine2.getInstance().getMessagingService().sendTextMessage(lastMessage.getChat(), text, lastMessage.isGroup(), null, null);
            // The chat is marked read only when a reply was actually sent.
            ZangiEngine2.getInstance().getMessagingService().markConversationAsRead(lastMessage.getChat(), false, false);
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isQuickChatOpened = false;
        ZangiEngine2.getInstance().getConnectionService().setString(FeatureFlags.CURRENT_JID_FROM_QUICK_CHAT, "", true);
    }
}
