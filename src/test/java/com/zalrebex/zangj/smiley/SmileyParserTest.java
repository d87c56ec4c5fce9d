package com.zalrebex.zangj.smiley;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.SpannableStringBuilder;

import com.zalrebex.zangj.core.model.sms.Conversation;
import com.zalrebex.zangj.core.model.sms.ZangiMessage;
import com.zalrebex.zangj.core.model.sms.info.ZangiMessageInfo;
import com.zalrebex.zangj.extended.EmoticonSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** K4: smiley tokens in a chat's last message, as the chats list rewrites it. */
@RunWith(RobolectricTestRunner.class)
public class SmileyParserTest {

    private static Conversation chat(String text, ZangiMessageInfo info) {
        ZangiMessage message = new ZangiMessage();
        message.setMsg(text);
        message.setZangiMessageInfo(info);
        Conversation conversation = new Conversation();
        conversation.setLastMessage(message);
        return conversation;
    }

    @Test
    public void chatsLastMessageGetsSmileyImages() {
        Conversation conversation = SmileyParser.replaceSmileysInMessage(chat("Hi :D (heart)\nbye", null));
        assertEquals("Hi <img src=\"laugh_smile\"\\> <img src=\"heart_smile\"\\><br/>bye", conversation.getMessage().getMsg());
    }

    /** A message whose info says it has no smileys is left as typed. */
    @Test
    public void messageWithoutSmileysIsLeftAsTyped() {
        ZangiMessageInfo info = new ZangiMessageInfo();
        info.setMsgId("m1");
        info.setHasSmile(0);
        assertEquals("Hi :)", SmileyParser.replaceSmileysInMessage(chat("Hi :)", info)).getMessage().getMsg());
    }

    /** The typed text keeps its characters: a smiley gets an image span, a line break none. */
    @Test
    public void spansCoverTheTokens() {
        SpannableStringBuilder text = new SpannableStringBuilder();
        assertTrue(SmileyParser.applySmileySpans("a :)\nb", text, RuntimeEnvironment.getApplication().getResources()));
        EmoticonSpan[] spans = text.getSpans(0, text.length(), EmoticonSpan.class);
        assertEquals("a :)\nb", text.toString());
        assertEquals(1, spans.length);
        assertEquals(2, text.getSpanStart(spans[0]));
        assertEquals(":)", spans[0].getSource());
    }
}
