package com.zalrebex.zangj.screens.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.zalrebex.zangj.R;
import com.zalrebex.zangj.TestEngine;
import com.zalrebex.zangj.ZangiEngine2;
import com.zalrebex.zangj.core.MessageEvent;
import com.zalrebex.zangj.core.manager.impl.MessagingService;
import com.zalrebex.zangj.core.model.sms.ZangiMessage;
import com.zalrebex.zangj.screens.ConversationActivity;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The chat jobs through ConversationActivity and its ConversationFragment, on the engine
 * stand-in: a text typed and sent (D2), a message that arrives while the chat is open (D3).
 */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {
    private static final String ME = "37455000001";
    private static final String PEER = "37455000002";

    @Before
    public void signIn() throws Exception {
        TestEngine.installLibrary();
        TestEngine.useEngine();
        ZangiEngine2.instance.getConfigurationService().putString("IDENTITY_USERNAME.com.beint.zangj.core.c.b", ME, true);
        ZangiEngine2.instance.getConfigurationService().setBoolean("isRegistred", true, true);
        assertTrue(ZangiEngine2.instance.getRegistrationService().start());
    }

    private ConversationActivity openChat() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConversationActivity.class)
                .putExtra("com.zalrebex.zangj.c_jid", PEER);
        return Robolectric.buildActivity(ConversationActivity.class, intent).setup().get();
    }

    private static int shownMessages(ConversationActivity chat) {
        RecyclerView list = (RecyclerView) chat.findViewById(R.id.recycler_view);
        return list.getAdapter().getItemCount();
    }

    @Test
    public void aTypedTextIsSentToTheOpenChatAndShown() {
        ConversationActivity chat = openChat();
        ((EditText) chat.findViewById(R.id.message_input)).setText("hello");
        chat.findViewById(R.id.send_button).performClick();

        List<ZangiMessage> stored = ZangiEngine2.instance.getAccountService().getMessagesForChat(PEER);
        assertEquals("hello", stored.get(stored.size() - 1).getMsg());
        assertEquals(stored.size(), shownMessages(chat));
        assertEquals("", ((TextView) chat.findViewById(R.id.message_input)).getText().toString());
    }

    @Test
    public void anIncomingMessageAppearsInTheOpenChat() {
        ConversationActivity chat = openChat();
        int before = shownMessages(chat);
        MessagingService.getInstance().handleEvent(new MessageEvent("RTMP_CHAT_EVENT_TYPE_TXT_MESSAGE", null,
                ("{\"msgId\":\"in1\",\"from\":\"" + PEER + "\",\"to\":\"" + ME + "\",\"msg\":\"hi\",\"msgType\":\"TXT\","
                        + "\"baseType\":\"SINGLE_CHAT\",\"time\":1000}").getBytes(StandardCharsets.UTF_8), null));
        for (int i = 0; i < 100 && shownMessages(chat) == before; i++) {
            ShadowLooper.idleMainLooper();
        }
        assertEquals(before + 1, shownMessages(chat));
    }
}
