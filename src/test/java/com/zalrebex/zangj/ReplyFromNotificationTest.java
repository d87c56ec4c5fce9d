package com.zalrebex.zangj;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.RemoteInput;

import com.zalrebex.zangj.core.contacts.ZangiConstants;
import com.zalrebex.zangj.core.model.sms.MsgNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** D4: text typed in a message notification is sent to that chat. */
@RunWith(RobolectricTestRunner.class)
public class ReplyFromNotificationTest {

    @Test
    public void replySendsTheTextToTheNotifiedChat() {
        ZangiEngine.getInstance2().startEngine();
        ZangiEngine.getInstance2().startEngine2();
        String jid = "37491000003@msg.chat-server.example";
        MsgNotification notification = new MsgNotification();
        notification.setJid(jid);
        Intent reply = new Intent(RuntimeEnvironment.getApplication(), ReplyMessageBroadcastReceiver.class)
                .putExtra(ZangiConstants.ZANGI_ACTION, ReplyMessageBroadcastReceiver.ACTION_SHOW_SMS)
                .putExtra(ZangiConstants.UNREAD_MSG_ACTION, notification);
        Bundle typed = new Bundle();
        typed.putCharSequence("com.zalrebex.zangj.REPLY_MESSAGE_TEXT", "on my way");
        RemoteInput.addResultsToIntent(new RemoteInput[]{new RemoteInput.Builder("com.zalrebex.zangj.REPLY_MESSAGE_TEXT").build()}, reply, typed);
        new ReplyMessageBroadcastReceiver().onReceive(RuntimeEnvironment.getApplication(), reply);
        assertEquals("on my way", ZangiEngine.getInstance2().getAccountService().getMessages(jid, 1, 0).get(0).getMsg());
    }
}
