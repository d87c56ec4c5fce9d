/*
 * Tests ZangiMessage's JSON form by writing a message with toJson or toConfirmJson and reading it
 * back with Jackson, then how numeric type codes map to MessageType and how the id and sender are
 * found in text that does not parse.
 */
package com.zalrebex.zangj.core.model.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalrebex.zangj.core.model.sms.ZangiMessage.MessageBaseType;
import com.zalrebex.zangj.core.model.sms.ZangiMessage.MessageType;

import org.junit.Test;

public class ZangiMessageTest {

    /**
     * A plain ObjectMapper is used, so ZangiMessage itself must tolerate unknown properties such
     * as extraField below.
     */
    private static ZangiMessage receive(String json) throws Exception {
        return new ObjectMapper().readValue(json, new TypeReference<ZangiMessage>() {
        });
    }

    @Test
    public void sentJsonIsReadBackByTheReceiver() throws Exception {
        ZangiMessage sent = new ZangiMessage();
        sent.setMsgId("msgId42");
        sent.setFrom("111");
        sent.setTo("222");
        sent.setMsg("hi");
        sent.setRel("msgId41");
        sent.setGroup(true);
        sent.setTime(42L);
        // Type number 4 is VOICE, the fifth constant, as typeNumbersAreTheTypeColumnsNumbers
        // checks.
        sent.setMsgTypeByInt(4);

        ZangiMessage got = receive(sent.toJson());
        assertEquals("msgId42", got.getMsgId());
        assertEquals("111", got.getFrom());
        assertEquals("hi", got.getMsg());
        assertEquals("msgId41", got.getRel());
        assertEquals(Long.valueOf(42L), got.getTime());
        assertEquals(MessageType.VOICE, got.getMsgType());
        // a group message that never had a base type set travels as a group chat
        assertEquals(MessageBaseType.GROUP_CHAT, got.getBaseType());
        // The confirmation JSON still carries the sender.
        assertEquals("111", receive(sent.toConfirmJson()).getFrom());
    }

    @Test
    public void unknownTypeLeavesTheMessageUnsupported() throws Exception {
        // An unknown type name yields a null type, not an error, and the extra field is skipped.
        assertNull(receive("{\"msgId\":\"m\",\"msgType\":\"HOLOGRAM\",\"extraField\":1}").getMsgType());
        assertEquals(MessageType.FAKE, receive("{\"msgType\":\"FAKE\"}").getMsgType());
        ZangiMessage m = new ZangiMessage();
        // A number with no matching constant, such as 99, leaves the type null instead of
        // throwing.
        m.setMsgTypeByInt(99);
        assertNull(m.getMsgType());
    }

    @Test
    public void typeNumbersAreTheTypeColumnsNumbers() {
        String[] byNumber = {"TXT", "IMAGE", "VIDEO", "LOCATION", "VOICE", "STICKER", "FILE"};
        for (int i = 0; i < byNumber.length; i++) {
            // Type numbers are enum ordinals, so reordering or inserting constants changes which
            // type a stored number means; 20 is THUMB_VIDEO, a thumbnail but not a file message.
            assertEquals(byNumber[i], MessageType.values()[i].name());
        }
        assertEquals(19, MessageType.THUMB_IMAGE.ordinal());
        assertEquals(20, MessageType.THUMB_VIDEO.ordinal());
        assertEquals(24, MessageType.DELETED_MSG.ordinal());
        ZangiMessage m = new ZangiMessage();
        m.setMsgTypeByInt(20);
        assertTrue(m.isThumbnailMessage());
        assertFalse(m.isFileMessage());
    }

    @Test
    public void idAndSenderAreFoundInTextThatIsNotJson() {
        // The text stops inside a string, so a JSON parser would fail; the finders must work on
        // the raw text.
        String broken = "{\"msgId\":\"msgId7\", \"from\":\"333\", \"msg\":\"unterminated";
        assertEquals("msgId7", ZangiMessage.tryToFindMsgId(broken));
        assertEquals("333", ZangiMessage.tryToFindFrom(broken));
        // The id finder also accepts an XML-style msgId element.
        assertEquals("msgId8", ZangiMessage.tryToFindMsgId("<message><msgId>msgId8</msgId>"));
        assertNull(ZangiMessage.tryToFindFrom("no sender here"));
    }
}
